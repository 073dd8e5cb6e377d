/*
 * Tests the app's shared services under Robolectric, with no backend or activity: JSON value
 * lookup, URL templates, localization, colour themes and parsing of the app definition. Before
 * each test, setUp passes the application context to the preferences wrapper, the injector and
 * Utils, in that order, before any test gets services from the injector. UrlGenerator,
 * LayoutApplier and PagesRegistery are singletons, so each test sets the state it reads before
 * asserting.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.ColorsEngine;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.zalnovio.app.pages.web_page.data.IWebPageData;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The rules the app's jobs rest on: value lookups, URL templates, translations, colour themes
 * and the app definition.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	/**
	 * The page type given to the first page in the definition test; a page of this type yields
	 * IWebPageData.
	 */
	private static final String MENU_TYPE = "8901e95e-4dc9-411f-835a-0f18a7872122";

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		PreferencesWrapper.init(mContext);
		Injector.getInstance().init(mContext);
		Utils.init(mContext);
	}

	@Test
	public void parseUtilsFallsBackForMissingNullAndAbsentValues() throws JSONException {
		// Covers a string value, a number returned as its text, and an explicit JSON null.
		JSONObject json = new JSONObject("{\"name\":\"Ada\",\"count\":5,\"gone\":null}");
		assertEquals("Ada", ParseUtils.getStringValueNotNull(json, "name"));
		assertEquals("5", ParseUtils.getStringValueNotNull(json, "count"));
		// A missing key gives the empty string in the two-argument form; the three-argument form
		// returns its fallback for a JSON null and for a null object.
		assertEquals("", ParseUtils.getStringValueNotNull(json, "missing"));
		assertNull(ParseUtils.getStringValueNotNull(json, "gone", null));
		assertEquals("x", ParseUtils.getStringValueNotNull(null, "name", "x"));
	}

	@Test
	public void urlGeneratorFillsPlaceholdersFromParamsThenDefaults() throws JSONException {
		UrlGenerator generator = UrlGenerator.getInstance();
		// Defaults are added to the shared generator, so they also apply to its later calls.
		generator.addDefaultParams(new JSONObject().put("appId", "app-1").put("lang", "en"));
		String url = generator.generateUrl("http://h/s?app={appId}&lang={lang}&q={query}&x={unknown}",
				new JSONObject().put("lang", "fr").put("query", "a b&c"));
		// Worked example: appId comes from the defaults; lang fr from the params overrides the
		// default en; the query "a b&c" is percent-encoded to a%20b%26c; and the unknown
		// placeholder becomes empty.
		assertEquals("http://h/s?app=app-1&lang=fr&q=a%20b%26c&x=", url);
	}

	@Test
	public void localizationTranslatesWithOverridesAndSubstitutions() throws JSONException {
		ILocalization localization = Injector.getInstance().inject(ILocalization.class);
		// The _decimalSymbol and _digitGroupingSymbol items set the number format: comma for
		// decimals and dot for grouping, so 1234.5 formats as 1.234,5.
		localization.setLocalizationData(new JSONObject("{\"items\":{\"_decimalSymbol\":\",\","
				+ "\"_digitGroupingSymbol\":\".\",\"Hello\":\"Hello {name}\",\"Bye\":\"Bye\"}}"));
		// An override replaces a translation by key, so Bye becomes Farewell, while JSON passed
		// per call as the second argument wins over both.
		localization.overrideTranslation(new JSONObject("{\"Bye\":\"Farewell\"}"));

		// {$Key} looks up a translation, and {name} inside that translation is filled from the
		// map.
		assertEquals("Hello Ada", localization.getTranslatedString("{$Hello}", null,
				Collections.singletonMap("name", "Ada")));
		assertEquals("Farewell", localization.getTranslatedString("{$Bye}", null, null));
		assertEquals("Ciao", localization.getTranslatedString("{$Bye}", new JSONObject("{\"Bye\":\"Ciao\"}"), null));
		// An unknown key gives the empty string, and text with no {$} marker comes back unchanged.
		assertEquals("", localization.getTranslatedString("{$Unknown}", null, null));
		assertEquals("plain", localization.getTranslatedString("plain", null, null));
		assertEquals("1.234,5", localization.formatNumber(1234.5f));
	}

	@Test
	public void colourThemeTurnsTemplateIntoAppliers() throws JSONException {
		// The template names theme colours either as $main or as a ref object with an hsla array;
		// the first is replaced by the theme's hex value, the second by a colour derived from it.
		JSONObject template = new JSONObject("{\"appHeader\":{"
				+ "\"bg\":{\"type\":\"background\",\"data\":{\"default\":{\"type\":\"solid\",\"color\":\"$main\"}}},"
				+ "\"txt\":{\"type\":\"text\",\"data\":{\"default\":{\"color\":{\"ref\":\"main\",\"hsla\":[1,1,2,1]}}}}}}");
		JSONObject theme = new JSONObject("{\"main\":\"#336699\"}");

		// The template is filled with the theme's colours, parsed into appliers and installed on
		// the shared LayoutApplier; tags are read back as clr_, then section, underscore and key,
		// with the state name.
		LayoutApplier.getInstance().setColorAppliersMap(LayoutParser.parse(ColorsEngine.replaceTemplateWithColors(template, theme)));

		assertEquals(Color.parseColor("#336699"), LayoutApplier.getInstance().getColorForTag("clr_appHeader_bg", "default"));
		// Worked example: #336699 has hue 210, and the hsla-derived colour keeps that hue but is
		// lighter, with red above 0x33 and blue above 0x99.
		int lighter = LayoutApplier.getInstance().getColorForTag("clr_appHeader_txt", "default");
		float[] hsv = new float[3];
		Color.colorToHSV(lighter, hsv);
		assertTrue(Color.red(lighter) > 0x33 && Color.blue(lighter) > 0x99);
		assertEquals(210f, hsv[0], 2f);
	}

	@Test(expected = JSONException.class)
	public void colourThemeWithoutTheNamedColourFails() throws JSONException {
		// A $ reference to a name the theme lacks throws JSONException instead of leaving the
		// value as it is.
		ColorsEngine.replaceTemplateWithColors(new JSONObject("{\"a\":{\"type\":\"text\",\"data\":{\"default\":{\"color\":\"$missing\"}}}}"),
				new JSONObject("{\"main\":\"#336699\"}"));
	}

	@Test
	public void appDefinitionGivesPagesHeaderAndFeatures() throws JSONException {
		// The page types are registered before setData reads the definition.
		PagesRegistery.getInstance().registerPages(mContext);
		IAppData appData = Injector.getInstance().inject(IAppData.class);
		appData.setData(new JSONObject("{\"label\":\"Shop\",\"meta\":{\"isRtl\":true},"
				+ "\"settings\":{\"info\":{\"override\":true,\"targetUrl\":\"http://staff/{appId}\"},"
				+ "\"providers\":[{\"id\":0,\"settings\":[{\"key\":\"googleMapAPIVersion\",\"value\":\"3\"}]}]},"
				+ "\"pages\":[{\"id\":\"p1\",\"type\":\"" + MENU_TYPE + "\",\"label\":\"Home\","
				+ "\"contents\":[{\"type\":\"menulink\",\"link\":\"http://x/home\"}]},\"not a page\","
				+ "{\"id\":\"p2\",\"type\":\"unknown-type\",\"label\":\"Other\"}],\"modules\":[]}"));

		// The string entry in pages is skipped while the unknown-type page is kept, so there are
		// two pages and p2 sits at index 1.
		assertEquals(2, appData.getPages().size());
		assertEquals(1, appData.getPageIndexWithPageId("p2"));
		// The first content of the menu-type page is web page content carrying the menulink's
		// link.
		assertEquals("http://x/home", ((IWebPageData) appData.getPageData("p1")).getContent(0).getLink());
		assertTrue(appData.isRtl());
		assertEquals("Shop", appData.getApplicationHeader().getContent());
		// Provider settings are read as features, so the string "3" comes back as the int 3.
		assertEquals(3, appData.getFeature("googleMapAPIVersion").getIntValue());
		// The feature comes from the targetUrl in settings.info with its placeholder filled, so
		// only the fixed prefix is compared.
		assertTrue(appData.getFeature("staffEntranceUrl").getStringValue().startsWith("http://staff/"));
		// A feature the definition lacks comes back disabled with type -1, not as null.
		assertFalse(appData.getFeature("nothing").isEnabled());
		assertEquals(-1, appData.getFeature("nothing").getType());
	}
}
