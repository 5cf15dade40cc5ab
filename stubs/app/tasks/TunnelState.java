// Stands in for the VoIP engine's TunnelState (missing engine core): the tunnel manager state held by the core.
package app.tasks;

public class TunnelState {
}
