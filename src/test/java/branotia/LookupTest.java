package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drabedor.android.twofa.enums.BranotiaOperationType;

import org.junit.Test;

/** The lookups that turn the bank page's numbers and labels into the SDK's types. */
public class LookupTest {

    @Test
    public void pageCodesMapToTypesAndUnknownCodesToNull() {
        assertEquals(CurrencyCode.INR, CurrencyCode.fromNumericCode(356));
        assertEquals(CurrencyCode.ALL, CurrencyCode.fromNumericCode(8));
        assertNull(CurrencyCode.fromNumericCode(1000));

        assertEquals(PaymentType.CREDIT, PaymentType.fromCode(1));
        assertEquals(PaymentType.NET_BANKING, PaymentType.fromCode(3));
        assertNull(PaymentType.fromCode(0));

        assertEquals("SHA-512", HashAlgorithm.fromCode(3));
        assertNull(HashAlgorithm.fromCode(9));

        assertEquals(BranotiaOperationType.DISABLE_BIOMETRICS, BranotiaOperationType.fromString("Disable Biometrics"));
        assertNull(BranotiaOperationType.fromString("DISABLE_BIOMETRICS"));
    }
}
