package app.support;

import static org.junit.Assert.assertTrue;

import com.velvador.minfo.AppTestSupport;

import com.velvador.minfo.dto.ConfigDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppHelperLoadConfigsTest {

	@Test
	public void configListFromTheServerArrivesInTheCacheAtStart() throws Exception {
		ConfigDTO config = new ConfigDTO();
		config.setType("banner_ad");
		AppTestSupport.server().setConfigs(Collections.singletonList(config));

		AppTestSupport.firstRun();

		// The cache may fill after firstRun returns, so this polls up to 100 times at 50 ms, about
		// five seconds, before the final check.
		for (int wait = 0; wait < 100 && !AppHelper.getConfigCache().containsKey("banner_ad"); wait++) {
			Thread.sleep(50);
		}
		assertTrue(AppHelper.getConfigCache().containsKey("banner_ad"));
	}
}
