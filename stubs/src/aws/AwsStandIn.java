// Stand-in for the AWS services the app reaches over HTTP, which cannot be had here: S3 (the bucket
// S3Uploader fills through TransferUtility: PutObject and the multipart upload it uses for large
// files), the CloudFront files host that serves those objects at the signed URLs of
// AppUtils.buildSignedUrl, Cognito Identity (GetId, GetCredentialsForIdentity) and Rekognition
// (DetectModerationLabels, DetectFaces). The settings files.host, s3.endpoint, cognito.endpoint and
// rekognition.endpoint point the app at it. Signatures and the signed-URL parameters are taken as
// they come. Rekognition judges a picture by its skin-coloured pixels: their share is the
// confidence of a "Suggestive" label, and a face is found where they cover 5% of the picture or
// more.
package aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Runs one loopback HTTP server whose single handler routes each request: a call carrying
 * X-Amz-Target goes to the JSON operations, any other GET reads an object back through the files
 * host, and the rest is path-style S3. Objects, their content types and unfinished multipart parts
 * live in concurrent maps for the server's lifetime, shared by the pooled handler threads.
 * Files-host paths resolve against the fixed bucket, so only objects put into that bucket can be
 * fetched there.
 */
public class AwsStandIn {
    /** The bucket behind the files host, as the CloudFront distribution's origin. */
    private static final String FILES_BUCKET = "example-file-bucket";

    private final HttpServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    private final Map<String, SortedMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    private AwsStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
                if (target != null)
                    json(exchange, target.substring(target.indexOf('.') + 1), readAll(exchange.getRequestBody()));
                else if (exchange.getRequestMethod().equals("GET"))
                    download(exchange);
                else
                    storage(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure answers 500 with the exception's text as plain text, where AWS
                // answers with a coded XML or JSON error body.
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Starts serving on the loopback address at port. */
    public static AwsStandIn start(int port) throws IOException {
        return new AwsStandIn(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The files host: GET /<key>, the key as S3 stored it. */
    private void download(HttpExchange exchange) throws IOException {
        String key = FILES_BUCKET + exchange.getRequestURI().getPath();
        byte[] data = objects.get(key);
        if (data == null)
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, contentTypes.get(key), data);
    }

    /** S3, path-style: /<bucket>/<key>. */
    private void storage(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-"))
            body = decodeAwsChunked(body);
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && query.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new TreeMap<Integer, byte[]>());
            contentTypes.put(key, contentType(exchange));
            xml(exchange, "<InitiateMultipartUploadResult><Bucket>" + bucket(key) + "</Bucket><Key>" + objectKey(key)
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("PUT") && query.containsKey("uploadId")) {
            uploads.get(query.get("uploadId")).put(Integer.parseInt(query.get("partNumber")), body);
            exchange.getResponseHeaders().set("ETag", etag(body));
            send(exchange, 200, null, new byte[0]);
        } else if (method.equals("PUT")) {
            objects.put(key, body);
            contentTypes.put(key, contentType(exchange));
            exchange.getResponseHeaders().set("ETag", etag(body));
            send(exchange, 200, null, new byte[0]);
        } else if (method.equals("POST") && query.containsKey("uploadId")) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            // Completion ignores the part list in the request body and joins every uploaded part
            // in part-number order; the ETag is the MD5 of the whole object, unlike S3, whose
            // multipart ETag ends in a dash and the part count.
            for (byte[] part : uploads.remove(query.get("uploadId")).values())
                whole.write(part);
            objects.put(key, whole.toByteArray());
            xml(exchange, "<CompleteMultipartUploadResult><Bucket>" + bucket(key) + "</Bucket><Key>" + objectKey(key)
                    + "</Key><ETag>" + etag(whole.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
        } else {
            send(exchange, 405, "text/plain", method.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Cognito Identity and Rekognition: JSON 1.1, the operation named by X-Amz-Target. */
    private void json(HttpExchange exchange, String operation, byte[] body) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject response = new JsonObject();
        if (operation.equals("GetId")) {
            // The identity id ignores the requested pool and always carries the us-east-1 prefix,
            // where Cognito uses the pool's own region.
            response.addProperty("IdentityId", "us-east-1:" + UUID.randomUUID());
        } else if (operation.equals("GetCredentialsForIdentity")) {
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").toUpperCase());
            credentials.addProperty("SecretKey", UUID.randomUUID().toString());
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            response.add("IdentityId", request.get("IdentityId"));
            response.add("Credentials", credentials);
        } else if (operation.equals("DetectModerationLabels") || operation.equals("DetectFaces")) {
            byte[] bytes = Base64.getDecoder().decode(request.getAsJsonObject("Image").get("Bytes").getAsString());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                response.addProperty("__type", "InvalidImageFormatException");
                response.addProperty("message", "Request has invalid image format");
                send(exchange, 400, "application/x-amz-json-1.1", response.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The skin-coloured pixels and the box around them.
            int skin = 0, left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y), r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                    if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && r - g > 15) {
                        skin++;
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            float share = (float) skin / (image.getWidth() * image.getHeight());
            JsonArray found = new JsonArray();
            if (operation.equals("DetectModerationLabels")) {
                if (share * 100 >= (request.has("MinConfidence") ? request.get("MinConfidence").getAsFloat() : 50F)) {
                    JsonObject label = new JsonObject();
                    label.addProperty("Name", "Suggestive");
                    label.addProperty("ParentName", "");
                    label.addProperty("Confidence", share * 100);
                    found.add(label);
                }
                response.add("ModerationLabels", found);
            } else {
                if (share >= 0.05F) {
                    float boxArea = (right - left + 1) * (bottom - top + 1);
                    JsonObject box = new JsonObject();
                    box.addProperty("Width", (float) (right - left + 1) / image.getWidth());
                    box.addProperty("Height", (float) (bottom - top + 1) / image.getHeight());
                    box.addProperty("Left", (float) left / image.getWidth());
                    box.addProperty("Top", (float) top / image.getHeight());
                    JsonObject face = new JsonObject();
                    face.add("BoundingBox", box);
                    // Only the box and a confidence are returned, without the landmarks, pose or
                    // quality a Rekognition face carries. The confidence is the skin share of the
                    // box: in a 100 by 100 picture, 600 skin pixels give a share of 0.06, enough
                    // for a face, and if they lie in a 30 by 40 box the confidence is 50.
                    face.addProperty("Confidence", 100 * skin / boxArea);
                    found.add(face);
                }
                response.add("FaceDetails", found);
            }
        } else {
            response.addProperty("__type", "UnknownOperationException");
            send(exchange, 400, "application/x-amz-json-1.1", response.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/x-amz-json-1.1", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The body of a streaming-signed upload: "<hex size>;chunk-signature=...\r\n<data>\r\n", ending with size 0. */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = pos;
            while (body[eol] != '\r')
                eol++;
            String header = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0)
                break;
            out.write(body, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String bucket(String key) {
        return key.substring(0, key.indexOf('/'));
    }

    private static String objectKey(String key) {
        return key.substring(key.indexOf('/') + 1);
    }

    private static String contentType(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null ? type : "application/octet-stream";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new TreeMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return query;
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format("%02x", b));
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void xml(HttpExchange exchange, String document) throws IOException {
        send(exchange, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + document)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
