package com.velvador.minfo.main;

import com.velvador.minfo.AppTestSupport;
import com.velvador.minfo.domain.AppInfo;
import com.velvador.minfo.domain.Domain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.Arrays;
import app.db.InfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppInfoEditProbeTest {
	@Test
	public void probe() throws Exception {
		AppTestSupport.firstRun();
		for (Domain d : InfoDatabase.getInstance().queryAppInfos()) {
			AppInfo a = (AppInfo) d;
			System.out.println("PROBE " + a.getAppName() + " " + a.getIconPath() + " " + a.isAccessChecked() + " " + a.getJsonString() + " rows=" + InfoDatabase.getInstance().countRows(a.getAppName()) + " " + Arrays.toString(InfoDatabase.getInstance().queryColumnNames(a.getAppName())));
		}
	}
}
