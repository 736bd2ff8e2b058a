/*
 * Finds a web-view element by id and wraps it in a WebViewContext. When no element of that type
 * matches, it returns null. The two exported functions have identical bodies.
 */
package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniapp.extapi.getCurrentPages
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus

val createWebViewContext: (String, ComponentPublicInstance?) -> WebViewContext? = fun(selector: String, _instance: ComponentPublicInstance?): WebViewContext? {
	var el: UniElement?;
	// Without an instance, the search runs on the last page in the stack. If that page has no
	// match, it falls back to the page's last dialog page.
	if (_instance == null) {
		val pages = getCurrentPages();
		if (pages.length > 0) {
			val page = pages.get(pages.length - 1);
			el = page.querySelector("#" + selector);
			if (el == null) {
				val _arrdp = page.dialogPages;
				if (_arrdp.length > 0) {
					el = _arrdp.get((_arrdp.length - 1)).querySelector("#" + selector);
				}
			}
		} else {
			el = null;
		}
	} else {
		// With an instance, the search starts at the parent of its root element, so sibling
		// elements can be found. A null anywhere in the chain leaves el null.
		el = _instance.`$el`?.parentElement?.querySelector("#" + selector)
	}
	// This check also rejects null, so an empty page stack or a missing id returns here.
	if (el !is UniWebViewElement) {
		return null;
	}
	return WebViewContextImpl(el as UniWebViewElement);
}

val createWebviewContext: (String, ComponentPublicInstance?) -> WebViewContext? = fun(selector: String, _instance: ComponentPublicInstance?): WebViewContext? {
	var el: UniElement?;
	if (_instance == null) {
		val pages = getCurrentPages();
		if (pages.length > 0) {
			val page = pages.get(pages.length - 1);
			el = page.querySelector("#" + selector);
			if (el == null) {
				val _arrdp = page.dialogPages;
				if (_arrdp.length > 0) {
					el = _arrdp.get((_arrdp.length - 1)).querySelector("#" + selector);
				}
			}
		} else {
			el = null;
		}
	} else {
		el = _instance.`$el`?.parentElement?.querySelector("#" + selector)
	}
	if (el !is UniWebViewElement) {
		return null;
	}
	return WebViewContextImpl(el as UniWebViewElement);
}
