// Stands in for the VoIP engine's SendTimer (missing engine core): send-timer handler of a SockData.
package app.tasks;

public class SendTimer {
}
