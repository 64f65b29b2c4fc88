/*
 * A mutable holder for one net-banking account. equals and hashCode use only bankId, accountAlias
 * and netBankingAccountId, so two accounts that differ only in prefix, ref or encrypt state are
 * equal.
 */
package branotia;

public class NetBankingAccount {
    public int bankId;
    public String accountAlias;
    public String accountPrefix;
    public String netBankingAccountRef;
    public String netBankingAccountId;
    public boolean encryptState;

    public String getNetBankingAccountId() {
        return netBankingAccountId;
    }

    public void setNetBankingAccountId(String netBankingAccountId) {
        this.netBankingAccountId = netBankingAccountId;
    }

    public boolean getEncryptState() {
        return encryptState;
    }

    public void setEncryptState(boolean state) {
        this.encryptState = state;
    }

    /**
     * Needs accountAlias and netBankingAccountId to be non-null on this object. A null in the
     * other object gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetBankingAccount that = (NetBankingAccount) o;

        if (bankId != that.bankId) return false;
        if (!accountAlias.equals(that.accountAlias)) return false;
        return netBankingAccountId.equals(that.netBankingAccountId);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, in the same order, so equal accounts have
        // equal hashes.
        int result = Integer.hashCode(bankId);
        result = 31 * result + accountAlias.hashCode();
        result = 31 * result + netBankingAccountId.hashCode();
        return result;
    }

    public int getBankId() {
        return bankId;
    }

    public void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public void setAccountAlias(String accountAlias) {
        this.accountAlias = accountAlias;
    }

    public String getAccountPrefix() {
        return this.accountPrefix;
    }

    public void setAccountPrefix(String accountPrefix) {
        this.accountPrefix = accountPrefix;
    }

    public String getNetBankingAccountRef() {
        return this.netBankingAccountRef;
    }

    public void setNetBankingAccountRef(String netBankingAccountRef) {
        this.netBankingAccountRef = netBankingAccountRef;
    }
}
