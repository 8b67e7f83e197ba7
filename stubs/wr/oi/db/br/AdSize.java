// Stand-in for the ad SDK's banner sizes.
package wr.oi.db.br;

public enum AdSize {
    FIT_SCREEN
}
