-- Stands in for the app's XMPP server (the product's own server, an ejabberd going by the name of
-- the bundled certificate, can't be had): Debian's prosody 0.12 with the virtual host chat.example
-- (XmppConnectionManager.xmppDomain) and the RPC component rcp.chat.example
-- (XmppConnectionManager.rpcComponentJid), which Backend.java serves.
-- start.sh runs it as `prosody --config <this file>` with BELTAVEL_SERVER_RUN (a temp dir for the
-- data, pid and log files) and BELTAVEL_RCP_SECRET (the component secret) in the environment.

local run = ENV_BELTAVEL_SERVER_RUN or "/tmp/beltavel-server"

-- prosodyctl (used by start.sh to register the account) would otherwise switch to the prosody
-- user; this way the data directory belongs to whoever runs start.sh.
run_as_root = true
-- (start.sh passes -F: runs in the foreground, the 0.12 form of daemonize = false)
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
log = { info = run .. "/prosody.log" }
certificates = run .. "/certs"  -- an empty dir: the host's certificate is named below

-- Loopback only: c2s 5222, component 5347; no s2s, no http.
interfaces = { "127.0.0.1", "::1" }
local_interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
component_ports = { 5347 }
component_interfaces = { "127.0.0.1", "::1" }
s2s_ports = { }

modules_enabled = {
    "roster";     -- Smack fetches the roster at login
    "saslauth";
    "tls";        -- STARTTLS with the certificate the app bundles
    "disco";
    "ping";       -- XEP-0199, PingManager
    "smacks";     -- XEP-0198 stream management with resumption
}
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }

authentication = "internal_hashed"
storage = "internal"
allow_registration = false
c2s_require_encryption = true

-- Every app user logs in with the one shared account (resource = the app username), so the
-- per-account limits on hibernated sessions are raised well above prosody's defaults.
smacks_hibernation_time = 600
smacks_max_old_sessions = 1000
smacks_max_hibernated_sessions = 1000
smacks_max_queue_size = 1000

-- A restarted backend replaces a stale component connection instead of being refused.
component_conflict_resolve = "kick_old"

VirtualHost "chat.example"
    ssl = {
        certificate = "../../src/main/assets/ejabberd_cert.pem";
        key = "chat.example.key";
    }

Component "rcp.chat.example"
    component_secret = ENV_BELTAVEL_RCP_SECRET
