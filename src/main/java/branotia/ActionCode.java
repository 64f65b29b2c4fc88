/*
 * Six actions, each bound to a fixed integer code, with lookup maps from code to constant and back
 * built once when the enum class loads.
 */
package branotia;

import java.util.HashMap;
import java.util.Map;

public enum ActionCode {
    DRABEDOR_AUTH(0),
    BANK_LOGIN_DRABEDOR_ENABLED(1),
    BANK_LOGIN_DRABEDOR_DISABLED(2),
    BANK_AUTH(3),
    ABORT_TXN(4),
    REDIRECT_URL_LOADING(5);

    private final int actionCode;
    private static final Map<Integer, ActionCode> actionByCode = new HashMap<>();
    private static final Map<ActionCode, Integer> codeByAction = new HashMap<>();

    static {
        // values() yields the constants in declaration order, so each code from 0 to 5 maps to
        // exactly one constant.
        for (ActionCode ac : ActionCode.values()) {
            actionByCode.put(ac.actionCode , ac);
            codeByAction.put(ac , ac.actionCode);
        }
    }

    ActionCode(final int actionCode) {
        this.actionCode = actionCode;
    }

    /**
     * Returns a new array on each call, so callers may change it without affecting the enum.
     */
    public static ActionCode[] allActions() {
        return new ActionCode[] {DRABEDOR_AUTH, BANK_LOGIN_DRABEDOR_ENABLED, BANK_LOGIN_DRABEDOR_DISABLED,
                BANK_AUTH, ABORT_TXN, REDIRECT_URL_LOADING};
    }

    public int getActionCode() {
        return this.actionCode;
    }
}
