package com.jallador.m2active.client.custom;

public final class R {
    public static final class attr {
    }
    public static final class color {
    }
    public static final class drawable {
    }
    public static final class id {
    }
    public static final class integer {
    }
    public static final class layout {
    }
    public static final class string {
    }
    public static final class style {
    }
    public static final class styleable {
        public static final int[] ThreeAttrsLowIds={
            2130771982, 2130771983, 2130771984
        };
        public static final int[] ThreeAttrsHighIds={
            2130771988, 2130771989, 2130771990
        };
        public static final int[] SeventeenAttrs={
            2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996,
            2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004,
            2130772005, 2130772006, 2130772007
        };
        public static final int[] ThreeAttrsMidIds={
            2130771985, 2130771986, 2130771987
        };
        public static final int[] FourteenAttrs={
            2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973,
            2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981
        };
    }
}
