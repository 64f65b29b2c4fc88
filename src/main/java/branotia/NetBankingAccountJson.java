/*
 * Converts accounts to JSON objects and back, and converts a map from bank id to account list to a
 * JSON string and back. parseAccounts also reads legacy maps whose keys are not numbers. When
 * given a PrefStore, it removes or rewrites the "branotia_netbanking_details" entry, rewriting it
 * through serializeAccounts.
 */
package branotia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetBankingAccountJson {

    public static final String TAG = NetBankingAccountJson.class.getSimpleName() + "-Acme";

    /**
     * Returns null on any failure, for example a null account. serializeAccounts skips such
     * results.
     */
    public static JSONObject toJson(final NetBankingAccount account) {
        try {
            final JSONObject obj = new JSONObject();
            obj.put("bankId", account.getBankId());
            obj.put("accountAlias", account.getAccountAlias());
            obj.put("netBankingAccountId", account.getNetBankingAccountId());
            obj.put("accountPrefix", account.getAccountPrefix());
            // A missing ref is written as "", so that fromJson, which needs the key, reads it back.
            obj.put("netBankingAccountRef", account.getNetBankingAccountRef() != null ? account.getNetBankingAccountRef() : "");
            obj.put("netBankAccIdEncryptState", account.getEncryptState());
            return obj;
        } catch (Exception e) {
            SdkUtils.logException(TAG, e);
            return null;
        }
    }

    /**
     * Returns null unless the netBankingAccountRef key is present, even as "". A bank name takes
     * priority over bankId.
     */
    public static NetBankingAccount fromJson(final JSONObject obj) {
        if (obj == null) return null;
        try {
            if (!obj.has(("netBankingAccountRef"))) return null;
            final NetBankingAccount account = new NetBankingAccount();
            String buffStr = SdkUtils.optNonBlankString(obj, "bank", "");
            if (!SdkUtils.isNullOrBlank(buffStr)) {
                // An unknown bank name throws, which is caught below, so the whole account is
                // rejected.
                Bank bank = Bank.valueOf(buffStr);
                account.setBankId(bank.getBankCode());
            } else {
                // A missing bankId gives 0. A non-numeric one throws and the account is rejected.
                final String bId = SdkUtils.optNonBlankString(obj, "bankId", "0");
                account.setBankId(Integer.parseInt(bId));
            }
            account.setAccountAlias(SdkUtils.optNonBlankString(obj, "accountAlias", ""));
            account.setNetBankingAccountId(SdkUtils.optNonBlankString(obj, "netBankingAccountId", ""));
            account.setAccountPrefix(SdkUtils.optNonBlankString(obj, "accountPrefix", ""));
            // An empty ref leaves the field null. toJson writes null as "", and reading that back
            // gives null again.
            buffStr = SdkUtils.optNonBlankString(obj, "netBankingAccountRef", "");
            if (buffStr != null && !buffStr.isEmpty()) {
                account.setNetBankingAccountRef(buffStr);
            }
            account.setEncryptState(obj.optBoolean("netBankAccIdEncryptState", false));
            return account;
        } catch (Exception e) {
            SdkUtils.logException(TAG, e);
            return null;
        }
    }

    /**
     * Without a PrefStore there are no side effects.
     */
    public static HashMap parseAccounts(final String json) {
        return parseAccounts(json, null);
    }

    /**
     * json must be non-null. An empty string or malformed JSON gives an empty map.
     */
    public static HashMap parseAccounts(final String json, final PrefStore prefStore) {
        boolean useLegacy = false;
        final HashMap map = new HashMap<Integer, List<NetBankingAccount>>();

        JSONObject accountJson = null;
        try {
            if (!json.isEmpty()) {
                accountJson = new JSONObject(json);
            }
        } catch (JSONException e) {
            SdkUtils.logException(TAG, e);
        }

        if (accountJson != null) {
            final Iterator keys = accountJson.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                Integer bankId = null;
                // Only keys made of digits are ids: "012" becomes 12, "HDFC" stays null. A digit
                // string beyond int range makes parseInt throw, and that is not caught here.
                if (key != null && key.matches("[0-9]+")) {
                    bankId = Integer.parseInt(key);
                }
                final List accountList = new ArrayList<NetBankingAccount>();
                final JSONArray entries = accountJson.optJSONArray(key);
                if (entries != null) {
                    for (int i = 0; i < entries.length(); i++) {
                        final JSONObject entry = entries.optJSONObject(i);

                        if (entry != null) {
                            final NetBankingAccount account = fromJson(entry);
                            if (account != null) {
                                // Every account under a non-numeric key is grouped under the first
                                // account's bank id. If two keys resolve to the same id, their
                                // lists are joined.
                                if (bankId == null) {
                                    bankId = account.getBankId();
                                    // Tells the code below to write the map back with numeric
                                    // keys.
                                    useLegacy = true;
                                }
                                accountList.add(account);
                            }
                        }
                    }
                }

                // Lists with no valid account are dropped, and so are keys that never got an id.
                if (!accountList.isEmpty() && bankId != null) {
                    // On a clash, earlier entries come first: if key "5" gave [a] and then a
                    // legacy key resolved to 5 with [b], the result is 5 → [a, b].
                    final List earlier = (List) map.put(bankId, accountList);
                    if (earlier != null) accountList.addAll(0, earlier);
                }
            }
        }

        // These cases cannot both happen: useLegacy is set only when an account is added, which
        // makes the map non-empty.
        if (prefStore != null) {
            if (map.isEmpty()) {
                prefStore.remove("branotia_netbanking_details");
            }
            if (useLegacy) {
                prefStore.putString("branotia_netbanking_details", NetBankingAccountJson.serializeAccounts(map));
            }
        }
        return map;
    }

    /**
     * A null map gives "{}". Null or empty lists are left out. Keys are written as decimal
     * strings, and a JSON error gives "{}" for the whole map.
     */
    public static String serializeAccounts(final Map<Integer, List<NetBankingAccount>> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            try {
                for (Map.Entry<Integer, List<NetBankingAccount>> item : map.entrySet()) {
                    final int bankId = item.getKey();
                    final List<NetBankingAccount> list = item.getValue();
                    if (list != null && !list.isEmpty()) {
                        final JSONArray accounts = new JSONArray();
                        for (final NetBankingAccount account : list) {
                            JSONObject obj = NetBankingAccountJson.toJson(account);
                            if (obj != null) {
                                accounts.put(obj);
                            }
                        }
                        json.put(bankId + "", accounts);
                    }
                }
            } catch (JSONException e) {
                SdkUtils.logException(TAG, e);
                json = new JSONObject();
            }
        }
        return json.toString();
    }
}
