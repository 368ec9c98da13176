package com.velvador.minfo;

public final class R$styleable {
    // 属性id数组
    public static final int[] firstStyleable = {2130903042, 2130903043, 2130903073, 2130903074, 2130903075, 2130903076};
    public static final int[] secondStyleable = {2130903053, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059,
            2130903060, 2130903061};
    public static final int[] thirdStyleable = {2130903052, 2130903064};
    public static final int[] fourthStyleable = {2130903069, 2130903070};

    private R$styleable() {
    }
}
