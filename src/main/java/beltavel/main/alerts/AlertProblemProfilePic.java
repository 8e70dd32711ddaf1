package beltavel.main.alerts;

/**
 * Tells that a chosen profile picture was rejected or could not be checked: the "message" extra
 * under the optional "title" extra, with one button that closes, as Alert does.
 */
public class AlertProblemProfilePic extends Alert {
}
