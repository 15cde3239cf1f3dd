package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.StubService;

public class MainActivityTest extends Harness {
    @Test public void discoverLoadsDirectoryAndKeepsCopyForOffline() {
        MainActivity main = launch(null);
        untilShown(main, "共 5 份海报");
        String shown = screen(main);
        assertTrue(shown, shown.contains("大华超市\n") && shown.contains("法拉盛\n41-60 Main St, Flushing, NY"));
        StubService.offline = true;
        MainActivity again = launch(null);
        untilShown(again, "当前显示保存目录");
        assertTrue(screen(again).contains("金城超市"));
    }
}
