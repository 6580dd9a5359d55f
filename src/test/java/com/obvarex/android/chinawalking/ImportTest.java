package com.obvarex.android.chinawalking;

import static org.junit.Assert.assertEquals;

import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;

import org.junit.Test;

public class ImportTest extends AppTest {

    @Test
    public void importsAGpxFileAsARoute() throws Exception {
        importFile(startApp().get(), "walk.gpx", gpx("Morning walk",
                new double[]{39.9, 116.4, 50, 0}, new double[]{39.901, 116.4, 52, 60}, new double[]{39.902, 116.4, 55, 120}),
                "Morning walk");
        MyRouteBean route = MyApplication.listMyRoutesSearched.get(0);
        assertEquals(222, route.getDistance(), 1);
        assertEquals(6.66, route.getMaxSpeed(), 0.01); // km/h
    }
}
