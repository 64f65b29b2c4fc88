package branotia;

/**
 * The payment instrument of a session, sent by the page as cardType. The codes (1 credit card,
 * 2 debit card, 3 net banking) are this SDK's choice; 0 stands for no type (SdkUtils.getTypeId).
 */
public enum PaymentType {
    CREDIT(1),
    DEBIT(2),
    NET_BANKING(3);

    private final int value;

    PaymentType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getCode() {
        return value;
    }

    /**
     * Returns null for an unknown code.
     */
    public static PaymentType fromCode(final int code) {
        for (PaymentType type : values()) {
            if (type.value == code) {
                return type;
            }
        }
        return null;
    }
}
