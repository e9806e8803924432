package com.velnofen.mobileprint.model.network;

import java.util.ArrayList;

public class SubnetMask {
    private static final String SUBNET_MASK_01 = "128.0.0.0";
    private static final String SUBNET_MASK_02 = "192.0.0.0";
    private static final String SUBNET_MASK_03 = "224.0.0.0";
    private static final String SUBNET_MASK_04 = "240.0.0.0";
    private static final String SUBNET_MASK_05 = "248.0.0.0";
    private static final String SUBNET_MASK_06 = "252.0.0.0";
    private static final String SUBNET_MASK_07 = "254.0.0.0";
    private static final String SUBNET_MASK_08 = "255.0.0.0";
    private static final String SUBNET_MASK_09 = "255.128.0.0";
    private static final String SUBNET_MASK_10 = "255.192.0.0";
    private static final String SUBNET_MASK_11 = "255.224.0.0";
    private static final String SUBNET_MASK_12 = "255.240.0.0";
    private static final String SUBNET_MASK_13 = "255.248.0.0";
    private static final String SUBNET_MASK_14 = "255.252.0.0";
    private static final String SUBNET_MASK_15 = "255.254.0.0";
    private static final String SUBNET_MASK_16 = "255.255.0.0";
    private static final String SUBNET_MASK_17 = "255.255.128.0";
    private static final String SUBNET_MASK_18 = "255.255.192.0";
    private static final String SUBNET_MASK_19 = "255.255.224.0";
    private static final String SUBNET_MASK_20 = "255.255.240.0";
    private static final String SUBNET_MASK_21 = "255.255.248.0";
    private static final String SUBNET_MASK_22 = "255.255.252.0";
    private static final String SUBNET_MASK_23 = "255.255.254.0";
    private static final String SUBNET_MASK_24 = "255.255.255.0";
    private static final String SUBNET_MASK_25 = "255.255.255.128";
    private static final String SUBNET_MASK_26 = "255.255.255.192";
    private static final String SUBNET_MASK_27 = "255.255.255.224";
    private static final String SUBNET_MASK_28 = "255.255.255.240";
    private static final String SUBNET_MASK_29 = "255.255.255.248";
    private static final String SUBNET_MASK_30 = "255.255.255.252";
    private static final String SUBNET_MASK_31 = "255.255.255.254";
    private static final String SUBNET_MASK_32 = "255.255.255.255";

    /**
     * Pairs a prefix length with its dotted-quad text; entries are immutable once added to the
     * table.
     */
    private static class Item {
        private final int maskSize;
        private final String subnetMask;

        public Item(final int maskSize, final String subnetMask) {
            this.maskSize = maskSize;
            this.subnetMask = subnetMask;
        }

        private int getMaskSize() {
            return maskSize;
        }

        private String getSubnetMask() {
            return subnetMask;
        }
    }

    private final ArrayList<Item> maskList;
    /**
     * Index into maskList of the last accepted mask, so prefix length minus one; -1 until the
     * first successful check.
     */
    private int selectedIndex;

    /**
     * The add order matters: checkInputMask searches fixed index ranges, so index i must hold the
     * mask for prefix length i+1.
     */
    public SubnetMask() {
        maskList = new ArrayList<>();
        selectedIndex = -1;

        maskList.add(new Item(1, SUBNET_MASK_01));
        maskList.add(new Item(2, SUBNET_MASK_02));
        maskList.add(new Item(3, SUBNET_MASK_03));
        maskList.add(new Item(4, SUBNET_MASK_04));
        maskList.add(new Item(5, SUBNET_MASK_05));
        maskList.add(new Item(6, SUBNET_MASK_06));
        maskList.add(new Item(7, SUBNET_MASK_07));
        maskList.add(new Item(8, SUBNET_MASK_08));
        maskList.add(new Item(9, SUBNET_MASK_09));
        maskList.add(new Item(10, SUBNET_MASK_10));
        maskList.add(new Item(11, SUBNET_MASK_11));
        maskList.add(new Item(12, SUBNET_MASK_12));
        maskList.add(new Item(13, SUBNET_MASK_13));
        maskList.add(new Item(14, SUBNET_MASK_14));
        maskList.add(new Item(15, SUBNET_MASK_15));
        maskList.add(new Item(16, SUBNET_MASK_16));
        maskList.add(new Item(17, SUBNET_MASK_17));
        maskList.add(new Item(18, SUBNET_MASK_18));
        maskList.add(new Item(19, SUBNET_MASK_19));
        maskList.add(new Item(20, SUBNET_MASK_20));
        maskList.add(new Item(21, SUBNET_MASK_21));
        maskList.add(new Item(22, SUBNET_MASK_22));
        maskList.add(new Item(23, SUBNET_MASK_23));
        maskList.add(new Item(24, SUBNET_MASK_24));
        maskList.add(new Item(25, SUBNET_MASK_25));
        maskList.add(new Item(26, SUBNET_MASK_26));
        maskList.add(new Item(27, SUBNET_MASK_27));
        maskList.add(new Item(28, SUBNET_MASK_28));
        maskList.add(new Item(29, SUBNET_MASK_29));
        maskList.add(new Item(30, SUBNET_MASK_30));
        maskList.add(new Item(31, SUBNET_MASK_31));
        maskList.add(new Item(32, SUBNET_MASK_32));
    }

    public boolean checkInputMask(final String subnetMask) {
        if (subnetMask == null) {
            return false;
        }

        // A dotted string makes parseInt fail inside checkInputMaskInt, which logs the exception
        // and returns false, so dotted input always reaches the search below after one logged
        // stack trace.
        if (checkInputMaskInt(subnetMask)) {
            return true;
        }

        final String[] split;
        try {
            // With the limit of 4, input with fewer than four parts makes split[3] throw
            // ArrayIndexOutOfBoundsException, which the catch turns into false.
            split = subnetMask.split("\\.", 4);

            if (split[3].equals("255")) {
                if (maskList.get(31).getSubnetMask().equals(subnetMask)) {
                    selectedIndex = 31;
                    return true;
                } else {
                    return false;
                }

            } else if (split[2].equals("255")) {
                for (int i = 23; i < 31; i++) {
                    if (maskList.get(i).getSubnetMask().equals(subnetMask)) {
                        selectedIndex = i;
                        return true;
                    }
                }
                return false;

            } else if (split[1].equals("255")) {
                for (int i = 15; i < 23; i++) {
                    if (maskList.get(i).getSubnetMask().equals(subnetMask)) {
                        selectedIndex = i;
                        return true;
                    }
                }
                return false;

            } else if (split[0].equals("255")) {
                for (int i = 7; i < 15; i++) {
                    if (maskList.get(i).getSubnetMask().equals(subnetMask)) {
                        selectedIndex = i;
                        return true;
                    }
                }
                return false;

            } else {
                // No octet is "255" here, so only /1 to /7 (indices 0 to 6) can match.
                for (int i = 0; i < 7; i++) {
                    if (maskList.get(i).getSubnetMask().equals(subnetMask)) {
                        selectedIndex = i;
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps a prefix length to its table index. Example: "24" gives 23, while "0" gives -1 and "33"
     * gives 32, and both are rejected. "-2147483648" parses, but subtracting 1 wraps to
     * 2147483647, which the upper bound also rejects.
     */
    private boolean checkInputMaskInt(final String subnetMask) {
        try {
            final int osSubnetMaskVal = Integer.parseInt(subnetMask) - 1;

            if (osSubnetMaskVal < 0 || osSubnetMaskVal > 31) {
                return false;
            }
            selectedIndex = osSubnetMaskVal;
            return true;
        } catch (final NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }
}
