package com.fentefen.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private Device device;

	@Before
	public void setUp() throws Exception {
		Device.clearData();
		device = new Device(new File("stubs/content"));
	}

	@After
	public void tearDown() {
		device.close();
	}

	@Test
	public void aalDownloadsTheContentThenShowsTheEngineView() throws Exception {
		device.start(com.obririx.pes2011.aal.MainActivity.class);
		device.drive("Continue", "3G/Edge/GPRS");
		System.out.println(device.events);
		System.out.println(Arrays.toString(Device.DATA.list()));
	}
}
