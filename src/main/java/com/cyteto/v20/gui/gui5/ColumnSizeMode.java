/*
 * Five steps numbered -2 to 2; forValue clamps any integer into that range, ensureOverviewVisible
 * maps 2 to 1 and ensureDetailVisible maps -2 to -1.
 */
package com.cyteto.v20.gui.gui5;

public enum ColumnSizeMode {

    FourZero(-2),
    ThreeOne(-1),
    OneOne(0),
    OneThree(1),
    ZeroFour(2);


    private int value;


    ColumnSizeMode(int value) {
        this.value = value;
    }


    public int intValue() {
        return value;
    }


    public ColumnSizeMode ensureOverviewVisible() {
        if (this == ZeroFour) return ColumnSizeMode.OneThree;
        else return this;
    }


    public ColumnSizeMode ensureDetailVisible() {
        if (this == FourZero) return ColumnSizeMode.ThreeOne;
        else return this;
    }


    /**
     * Example: forValue(7) clamps to 2 and returns ZeroFour; every clamped value has a matching
     * constant, so the throw is unreachable.
     */
    public static ColumnSizeMode forValue(int value) {
        if (value < -2) value = -2;
        if (value > 2) value = 2;
        for (ColumnSizeMode columnSizeMode : values()) {
            if (columnSizeMode.intValue() == value) return columnSizeMode;
        }
        throw new RuntimeException();
    }

}
