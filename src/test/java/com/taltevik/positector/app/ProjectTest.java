/*
 * Tests F2170 projects, where a project holds areas drawn as plans and each area holds holes
 * placed by touching the plan. newProject opens a fresh project from the main screen and returns
 * the MapViewActivity on top, and touchArea turns area pixels into window touches. The tests then
 * check MapViewActivity's static currentProject and currentArea, the project tables, the hole
 * editor fields and the generated reports.
 */
package com.taltevik.positector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class ProjectTest extends AppFixture {

    /**
     * Launches with no gauge connected; New Project opens the map on the project's first area.
     */
    MapViewActivity newProject() {
        launch();
        phone.tap("F2170 Projects");
        phone.tap("New Project");
        return (MapViewActivity) phone.top();
    }

    /** Touches the plan where the area pixel (x, y) is shown. */
    void touchArea(MapViewActivity map, int x, int y) {
        // getLocationInWindow gives the plan's top-left corner in window pixels, and scale() gives
        // the drawn size of one area pixel; for a corner at (0, 100) and a scale of 0.5, area
        // pixel (400, 300) is touched at (200, 250).
        int[] at = new int[2];
        map.planView.getLocationInWindow(at);
        float s = map.planView.scale();
        phone.touch(at[0] + x * s, at[1] + y * s);
    }

    int count(String sql) {
        return MainActivity.database.queryForInt(sql, "n");
    }

    @Test
    public void newProjectOpensOnFirstAreaAndHoleIsSaved() {
        MapViewActivity map = newProject();
        assertEquals("Project 1", MapViewActivity.currentProject.project_name);
        assertEquals("Area 1", MapViewActivity.currentArea.area_name);
        assertEquals("C", MapViewActivity.currentProject.units);
        assertTrue(MapViewActivity.currentArea.width > 0 && MapViewActivity.currentArea.height > 0);
        // A touch on empty plan adds a hole; the touch at (400, 300) is stored at (300, 200), 100
        // less on each axis, just as touches at 300 and 700 give x=200 and x=600 in the report
        // test.
        touchArea(map, 400, 300);
        assertEquals(1, MapViewActivity.currentArea.holes.size());
        project.hole hole = MapViewActivity.currentArea.holes.get(0);
        assertEquals(300, hole.x);
        assertEquals(200, hole.y);
        // A touch near an existing hole opens its editor instead of adding a second hole.
        touchArea(map, 420, 320);
        assertTrue(phone.top() instanceof ProjectHoleActivity);
        phone.type("holeLocationText", "Room 12");
        phone.type("holeDepthText", "40 mm");
        // Drilled stamps time_drilled as yyyy-MM-dd HH:mm:ss text.
        phone.tap(main.getString(R.string.drilled));
        phone.tap("OK");
        assertTrue(phone.top() instanceof MapViewActivity);
        hole = MapViewActivity.currentArea.holes.get(0);
        assertEquals("Room 12", hole.location);
        assertEquals("40 mm", hole.depth);
        assertTrue(hole.time_drilled.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, count("SELECT count(*) n FROM project_hole WHERE location='Room 12';"));
    }

    @Test
    public void projectDetailsSavedAndUnitChangeClearsMeasurements() {
        MapViewActivity map = newProject();
        touchArea(map, 500, 500);
        // Puts measured values on the hole directly, so the unit change has something to clear.
        MainActivity.database.query("UPDATE project_hole SET probe_rh='71.0',probe_ta='20.0',time_measured='2026-01-01 10:00:00';");
        phone.menu(main.getString(R.string.project));
        phone.type("projectNameText", "Lobby slab");
        phone.type("projectLimitText", "75");
        phone.tap("°F");
        phone.tap("OK");
        project saved = MainActivity.database.getProject(MapViewActivity.currentProject.id);
        assertEquals("Lobby slab", saved.project_name);
        assertEquals(75, saved.set_point);
        assertEquals("F", saved.units);
        // Switching to °F saves the details and leaves no hole row with a probe_rh or
        // time_measured value.
        assertEquals(0, count("SELECT count(*) n FROM project_hole WHERE probe_rh<>'' OR time_measured<>'';"));
    }

    @Test
    public void newProjectTakesOverQuotedInspectorAndHolesKeepTheirIds() {
        MapViewActivity map = newProject();
        touchArea(map, 300, 300);
        touchArea(map, 700, 700);
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (project.hole h : MainActivity.database.getProjectHoles(MapViewActivity.currentProject.id)) ids.add(h.id);
        // Holes are numbered 1 and 2 in the order they were placed.
        assertEquals(java.util.Arrays.asList(1, 2), ids);
        MainActivity.database.query("UPDATE project SET inspector='J. \"Jo\" Smith';");
        phone.back();
        phone.tap("F2170 Projects");
        phone.tap("New Project");
        // The new project takes over the inspector stored on the existing project, double quotes
        // and all.
        assertEquals("J. \"Jo\" Smith", MainActivity.database.getProject(MapViewActivity.currentProject.id).inspector);
    }

    /**
     * Builds a CMMIS gauge at the given address that reports the given probe serial, with the
     * probe type and first mode the RH test needs.
     */
    Gauge probe(String address, int serial) {
        Gauge g = new Gauge("CMMIS", address);
        g.probeType = 0x44;
        g.probeSn = serial;
        g.modes[0] = 4;
        return g;
    }

    @Test
    public void rhButtonFillsHoleFromAdvertisingProbeAndFromConnectedOne() {
        MapViewActivity map = newProject();
        Gauge advertising = probe("00:11:22:33:44:99", 3001);
        // These advertised values are what the RH button copies in for serial 3001 without
        // connecting.
        advertising.advertRh = 72.5f;
        advertising.advertTa = 20.0f;
        advertising.advertTime = 1767261600L;
        advertising.advertise();
        Gauge connecting = probe("00:11:22:33:44:9A", 3002).advertise();
        // settle lets both advertisements be picked up, after which both probes are listed in
        // availableDevices.
        phone.settle();
        assertEquals(2, MapViewActivity.availableDevices.size());

        // The first touch adds the hole and the second opens its editor; the third reopens the
        // editor after OK has saved serial 3001.
        touchArea(map, 200, 200);
        touchArea(map, 200, 200);
        phone.type("holeSerialNumberText", "3001");
        phone.tap("OK");
        touchArea(map, 200, 200);
        phone.tap("RH");
        assertEquals("72.5", ((android.widget.TextView) phone.top().findViewById(R.id.holeRHText)).getText().toString());
        assertEquals("20.0", ((android.widget.TextView) phone.top().findViewById(R.id.holeTaText)).getText().toString());

        // For serial 3002, RH opens MainActivity to take a reading over the connection instead.
        phone.type("holeSerialNumberText", "3002");
        phone.tap("RH");
        assertTrue(phone.top() instanceof MainActivity);
        // Of the six values sent, the hole takes the third, 45.2, as RH and the first, 21.5, as
        // Ta, and the hole editor comes back on top.
        send(connecting, "21.5", "19.0", "45.2", "9.1", "9.9", "14.0");
        assertTrue(phone.top() instanceof ProjectHoleActivity);
        phone.tap("OK");
        project.hole hole = MapViewActivity.currentArea.holes.get(0);
        assertEquals("45.2", hole.probe_rh);
        assertEquals("21.5", hole.probe_ta);
        assertEquals(3002, hole.probe_sn);
    }

    @Test
    public void projectReportHoldsNameLocationsAndRh() throws Exception {
        MapViewActivity map = newProject();
        touchArea(map, 300, 300);
        touchArea(map, 700, 700);
        MainActivity.database.query("UPDATE project_hole SET location='North wall',probe_rh='68.5',probe_ta='21.0',time_measured='2026-01-01 10:00:00' WHERE x=200;");
        MainActivity.database.query("UPDATE project_hole SET location='Column C4',probe_rh='81.0',probe_ta='20.5',time_measured='2026-01-01 10:05:00' WHERE x=600;");
        // Reloads the area from the database, so the report sees the rows that were just updated.
        MapViewActivity.currentArea = MainActivity.database.getArea(MapViewActivity.currentArea.id);
        phone.menu(main.getString(R.string.report));
        String pdf = offeredPdfText();
        assertTrue(pdf, pdf.contains("Project 1") && pdf.contains("North wall") && pdf.contains("68.5")
                && pdf.contains("Column C4") && pdf.contains("81.0"));
    }

    @Test
    public void projectReportPlanTakesPictureSizeInTenthsOfInches() throws Exception {
        newProject();
        // 15 tenths of an inch is 1.5 in, and at 72 points per inch the plan should be drawn 108
        // points wide.
        MainActivity.updateConfig("batchPictureSize", "15");
        phone.menu(main.getString(R.string.report));
        com.itextpdf.text.pdf.PdfReader reader = new com.itextpdf.text.pdf.PdfReader(phone.offeredFile(phone.offered.get(phone.offered.size() - 1)).getPath());
        float[] widest = {0};
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // The parser reports each drawn image; element I11 of its transform matrix is the
            // horizontal scale, which for an image is its drawn width in points, and the widest on
            // any page is kept.
            new com.itextpdf.text.pdf.parser.PdfReaderContentParser(reader).processContent(page, new com.itextpdf.text.pdf.parser.RenderListener() {
                public void beginTextBlock() {}
                public void renderText(com.itextpdf.text.pdf.parser.TextRenderInfo info) {}
                public void endTextBlock() {}
                public void renderImage(com.itextpdf.text.pdf.parser.ImageRenderInfo info) {
                    widest[0] = Math.max(widest[0], info.getImageCTM().get(com.itextpdf.text.pdf.parser.Matrix.I11));
                }
            });
        }
        assertEquals(108f, widest[0], 0.5f);
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void projectReportThatCannotBeWrittenFails() throws Exception {
        MapViewActivity map = newProject();
        // The report path lies in a directory that does not exist, so writing it must throw
        // FileNotFoundException.
        new projectPdfGenerator().createPDFDocument(MapViewActivity.currentProject, map, map.getExternalFilesDir(null) + "/missing/report.pdf");
    }

    @Test
    public void deleteProjectRemovesItsAreasAndHoles() {
        MapViewActivity map = newProject();
        touchArea(map, 300, 300);
        // Adds a second area to Project 1, so the project ends with one hole in each of its two
        // areas.
        phone.menu(main.getString(R.string.New));
        assertEquals("Area 2", MapViewActivity.currentArea.area_name);
        touchArea(map, 500, 500);
        phone.back();
        phone.tap("F2170 Projects");
        phone.tap("New Project");
        phone.menu(main.getString(R.string.deleteProject));
        phone.tap("Project 1");
        phone.answer("OK");
        assertEquals(1, count("SELECT count(*) n FROM project;"));
        assertEquals("Project 2", MainActivity.database.queryForString("SELECT project_name FROM project;", "project_name"));
        assertEquals(1, count("SELECT count(*) n FROM project_area;"));
        // Deleting Project 1 takes both its areas and both its holes, leaving only Project 2's
        // single area.
        assertEquals(0, count("SELECT count(*) n FROM project_hole;"));
    }
}
