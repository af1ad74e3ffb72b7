package com.mivorio.dev137436.app252899;

/**
 * Stand-in: ads have no service in this build. The ad types the screens name.
 */
public class AdSettings {
    public enum Type { DEFAULT }
}
