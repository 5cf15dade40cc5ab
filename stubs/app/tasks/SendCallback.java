// Stands in for the VoIP engine's SendCallback (missing engine core): send-callback handler of a SockData.
package app.tasks;

public class SendCallback {
}
