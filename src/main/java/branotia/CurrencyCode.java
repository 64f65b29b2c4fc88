package branotia;

import java.util.HashMap;
import java.util.Map;

/**
 * ISO 4217 alphabetic codes paired with their numeric codes. The country noted beside a constant
 * is one place that uses the currency, not necessarily the only one.
 */
public enum CurrencyCode {
    USD(840),
    INR(356),
    AFN(971), // Afghanistan
    EUR(978), // Aland Islands
    ALL(8), // Albania
    DZD(12), // Algeria
    AOA(973), // Angola
    XCD(951), // Anguilla
    ARS(32), // Argentina
    AMD(51), // Armenia
    AWG(533), // Aruba
    AUD(36), // Australia
    AZN(944), // Azerbaijan
    BSD1(44), // Bahamas
    BHD(48), // Bahrain
    BDT(50), // Bangladesh
    BBD(52), // Barbados
    BYN(933), // Belarus
    BZD(84), // Belize
    XOF(952), // Benin
    BMD(60), // Bermuda
    BTN(64), // Bhutan
    BOB(68), // Bolivia, Plurinational State Of
    BOV(984), //Bolivia, Plurinational State Of
    BAM(977), // Bosnia And Herzegovina
    BWP(72), // Botswana
    NOK(578), // Bouvet Island
    BRL(986), // Brazil
    BND(96), // Brunei Darussalam
    BGN(975), // Bulgaria
    BIF(108), // Burundi
    CVE(132), // Cape Verde
    KHR(116), // Cambodia
    XAF(950), // Cameroon
    CAD(124), // Canada
    KYD(136), // Cayman Islands
    CLP(152), // Chile
    CLF(990), // Chile
    CNY(156), // China
    COP(170), // Colombia
    COU(970), //Colombia
    KMF(174), // Comoros
    CDF(976), // Congo
    NZD(554), // Cook Islands
    CRC(188), // Costa Rica
    HRK(191), // Croatia
    CUP(192), // Cuba
    CUC(931), // Cuba
    ANG(532), // Curacao
    CZK(203), // Czechia
    DKK(208), // Denmark
    DJF(262), // Djibouti
    DOP(214), // Dominican Republic
    EGP(818), // Egypt
    SVC(222), // El Salvador
    ERN(232), // Eritrea
    ETB(230), // Ethiopia
    FKP(238), // Falkland Islands (Malvinas)
    FJD(242), // Fiji
    XPF(953), // French Polynesia
    GMD(270), // Gambia (The)
    GEL(981), // Georgia
    GHS(936), // Ghana
    GIP(292), // Gibraltar
    GTQ(320), // Guatemala
    GBP(826), // United Kingdom
    GNF(324), // Guinea
    GYD(328), // Guyana
    HTG(332), // Haiti
    HNL(340),
    HKD(344), // Hong Kong
    HUF(348), // Hungary
    ISK(352), //Iceland
    IDR(360), // Indonesia
    XDR(960), // International Monetary Fund (IMF)  Special Drawing Rights
    IRR(364), // Iran (Islamic Republic Of)
    IQD(368), // Iraq
    ILS(376), // Israel
    JMD(388), // Jamaica
    JPY(392), // Japan
    JOD(400), // Jordan
    KZT(398), // Kazakhstan
    KES(404), // Kenya
    KPW(408), // Korea (Democratic People's Republic Of)
    KRW(410), // Korea (Republic Of)
    KWD(414), // Kuwait
    KGS(417), // Kyrgyzstan
    LAK(418), // Lao People's Democratic Republic (The)
    LBP(422), // Lebanon
    LSL(426), // Lesotho
    ZAR(710), // Lesotho
    LRD(430), // Liberia
    LYD(434), // Libya
    CHF(756), // Liechtenstein
    MOP(446), // Macao
    MKD(807), // Macedonia (The Former Yugoslav Republic Of)
    MGA(969), // Madagascar
    MWK(454), // Malawi
    MYR(458), // Malaysia
    MVR(462), // Maldives
    MRU(929),
    MUR(480), // Mauritius
    XUA(965),
    MXN(484), // Mexico
    MXV(979), // PDF  ?Mexico
    MDL(498), // Moldova
    MNT(496), // Mongolia
    MAD(504), // Morocco
    MZN(943), // Mozambique
    MMK(104), // Myanmar
    NAD(516), // Namibia
    NPR(524), // Nepal
    NIO(558), // Nicaragua
    NGN(566), // Nigeria
    OMR(512), // Oman
    PKR(586), // Pakistan
    PAB(590), // Panama
    PGK(598), // Papua New Guinea
    PYG(600), // Paraguay
    PEN(604), // Peru
    PHP(608), // Philippines
    PLN(985), // Poland
    QAR(634), // Qatar
    RON(946), // Romania
    RUB(643), // Russian Federation
    RWF(646), // Rwanda
    SHP(654), // Saint Helena Ascension and Tristan Da Cunha
    WST(882), //Somoa
    STN(930), // Sao Tome and Principe (The Democratic Republic of)
    SAR(682), // Saudi Arabia
    RSD(941),  // Serbia
    SCR(690), // Seychelles
    SLL(694), // Sierra Leone
    SGD(702), // Singapore
    XSU(994),
    SBD(90), // Solomon Islands
    SOS(706), // Somalia
    SSP(728), // South Sudan
    LKR(144), // Sri Lanka
    SDG(938), // Sudan (The)
    SRD(968), // Suriname
    SZL(748),
    SEK(752), // Sweden
    CHE(947), // Switzerland
    CHW(948), // Switzerland
    SYP(760),//?Syria
    TWD(901),
    TJS(972), // Tajikistan
    TZS(834), // Tanzania, United Republic Of
    THB(764), // Thailand
    TOP(776), // Tonga  - New
    TTD(780), // Trinidad and Tobago
    TND(788), // Tunisia
    TRY(949), // Turkey
    TMT(934), // Turkmenistan
    UGX(800), // Uganda
    UAH(980), // Ukraine
    AED(784), // United Arab Emirates
    USN(997),
    UYU(858), // Uruguay
    UYI(940), //Uruguay
    UYW(927), //? Uruguay
    UZS(860), // Uzbekistan
    VUV(548), // Vanuatu
    VES(928), // Venezuela
    VND(704), // Viet Nam
    YER(886), // Yemen
    ZMW(967), // Zambia
    ZWL(932), //?Zimbabwe
    XBA(955),  //Bond Markets Unit European Composite Unit (EURCO) (bond market unit)
    XBB(956),  //?Bond Markets Unit European Monetary Unit (E.M.U.-6) (bond market unit)
    XBC(957),  //?Bond Markets Unit European Unit of Account 9 (E.U.A.-9) (bond market unit)
    XBD(958),  //?Bond Markets Unit European Unit of Account 17 (E.U.A.-17) (bond market unit)
    XTS(963),  //?Codes specifically reserved for testing purposes
    XXX(999),  //?The codes assigned for transactions where no currency is involved
    XAU(959), //? Gold (one troy ounce)
    XPD(964), //? Palladium (one troy ounce)
    XPT(962), //? Platinum (one troy ounce)
    XAG(961); //? Silver ?(one troy ounce)

    /**
     * The numeric code is stored as a plain int, so leading zeros are lost: ALL is 8, and 36
     * stands for "036".
     */
    private final int code;
    private CurrencyCode(int numericCode){
        code = numericCode;
    }

    public int getNumericCode(){
        return code;
    }

    /**
     * Keyed by numeric code. If two constants ever shared a code, the one declared later would
     * replace the earlier one in this map.
     */
    private static final Map<Integer, CurrencyCode> currencyByCode = new HashMap<>();
    private static final Map<CurrencyCode, Integer> codeByCurrency = new HashMap<>();
    static {
        for (CurrencyCode cc: CurrencyCode.values()) {
            currencyByCode.put(cc.code, cc);
            codeByCurrency.put(cc, cc.code);
        }
    }

    /**
     * Returns null for any number not declared here, for example 0 or 1000, so callers must handle
     * null.
     */
    public static CurrencyCode fromNumericCode(final int code) {
        return currencyByCode.get(code);
    }

    /**
     * Builds a new array on every call, in the order listed here. A newly added constant must also
     * be added to this list, or it will not appear in the result even though values() includes it.
     */
    public static CurrencyCode[] allCurrencies() {
        return new CurrencyCode[]{USD, INR, AFN, EUR, ALL, DZD, AOA,
            XCD, ARS, AMD, AWG, AUD, AZN, BSD1, BHD, BDT, BBD, BYN, BZD, XOF, BMD, BTN, BOB,
            BOV,BAM, BWP, NOK, BRL, BND, BGN, BIF, CVE, KHR, XAF, CAD, KYD, CLP, CLF, CNY, COP, COU, KMF,
            CDF, NZD, CRC, HRK, CUP, CUC, ANG, CZK, DKK, DJF, DOP, EGP, SVC, ERN, ETB, FKP, FJD, XPF,
            GMD, GEL, GHS, GIP, GTQ, GBP, GNF, GYD, HTG, HNL, HKD, HUF, ISK, IDR, XDR, IRR, IQD,
            ILS, JMD, JPY, JOD, KZT, KES, KPW, KRW, KWD, KGS, LAK, LBP, LSL, ZAR, LRD, LYD, CHF, MOP,
            MKD, MGA, MWK, MYR, MVR, MRU, MUR, XUA, MXN, MXV, MDL, MNT, MAD, MZN, MMK, NAD, NPR, NIO, NGN,
            OMR, PKR, PAB, PGK, PYG, PEN, PHP, PLN, QAR, RON, RUB, RWF, SHP, WST, STN, SAR, RSD, SCR, SLL,
            SGD, XSU, SBD, SOS, SSP, LKR, SDG, SRD, SZL, SEK, CHE, CHW, SYP, TWD, TJS, TZS, THB, TOP,
            TTD, TND, TRY, TMT, UGX, UAH, AED, USN, UYU, UYI,
            UYW, UZS, VUV, VES, VND, YER, ZMW, ZWL, XBA,XBB, XBC, XBD, XTS, XXX, XAU, XPD, XPT, XAG};
    }
}
