package app.uwb.radar;

/** NXP radar sessions: this app opens none, so session status notifications need nothing from it. */
public final class RadarManager {
}
