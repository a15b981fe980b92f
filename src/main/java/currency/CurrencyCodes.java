package currency;

import com.lorrilix.yourstock.R;

/**
 * The currencies both exchange-rate screens know, as three parallel arrays: the code, the string
 * id of its country name and the drawable id of its flag.
 */
public class CurrencyCodes {
	public static final String[] codes = {
		"AUD", "USD", "EUR", "GBP", "NZD", "CNY", "HKD", "JPY", "CAD", "BRL",
		"CHF", "KRW", "IDR", "INR", "MYR", "RUB", "SGD", "THB", "TWD"
	};

	public static final int[] countryNameIds = {
		R.string.country_aud, R.string.country_usd, R.string.country_eur, R.string.country_gbp,
		R.string.country_nzd, R.string.country_cny, R.string.country_hkd, R.string.country_jpy,
		R.string.country_cad, R.string.country_brl, R.string.country_chf, R.string.country_krw,
		R.string.country_idr, R.string.country_inr, R.string.country_myr, R.string.country_rub,
		R.string.country_sgd, R.string.country_thb, R.string.country_twd
	};

	public static final int[] flagIds = {
		R.drawable.flag_aud, R.drawable.flag_usd, R.drawable.flag_eur, R.drawable.flag_gbp,
		R.drawable.flag_nzd, R.drawable.flag_cny, R.drawable.flag_hkd, R.drawable.flag_jpy,
		R.drawable.flag_cad, R.drawable.flag_brl, R.drawable.flag_chf, R.drawable.flag_krw,
		R.drawable.flag_idr, R.drawable.flag_inr, R.drawable.flag_myr, R.drawable.flag_rub,
		R.drawable.flag_sgd, R.drawable.flag_thb, R.drawable.flag_twd
	};
}
