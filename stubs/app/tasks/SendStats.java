// Stands in for the VoIP engine's SendStats (missing engine core): send-statistics handler of a SockData.
package app.tasks;

public class SendStats {
}
