package com.velvador.minfo.main;

import com.velvador.minfo.domain.Domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that carry ads. Ads are not rebuilt here: the banner container stays
 * empty and the list of ad entries stays empty.
 */
public class AbstractAdActivity extends AbstractActivity {

	protected List<Domain> adList = new ArrayList<Domain>();

	protected void loadMtgBannerAd(int containerViewId) {
	}
}
