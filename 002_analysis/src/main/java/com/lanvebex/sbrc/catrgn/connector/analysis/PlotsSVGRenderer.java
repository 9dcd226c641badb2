/*
 * Turns plot window descriptions and a table of sampled variable values into SVG images, one per
 * window. render visits each window and leaves table-only windows without an image. For the others
 * it calls getSVGPlotWindow, which walks the window's content tree through recursiveSVGgeneration,
 * splitting the 1000 by 700 area by each container's ratio until a chart is reached. getSVGChart
 * draws each chart as a title and a legend at the bottom, and getSVGPlot then draws the axes
 * before the series. The axis methods store ranges, steps and pixel widths in instance fields that
 * the series methods then read, so for each chart the axes must be drawn first. Values are read
 * from the header-indexed table in MKS units and converted to each axis's display unit through the
 * magnitudes array.
 */
package com.lanvebex.sbrc.catrgn.connector.analysis;

import com.lanvebex.catrgn.report.adapter.mediaobject.ImageObject;
import com.lanvebex.catrgn.report.adapter.mediaobject.ImageType;
import com.lanvebex.catrgn.report.adapter.mediaobject.MediaData;
import com.lanvebex.sbrc.catrgn.connector.analysis.Connector.Chart;
import com.lanvebex.sbrc.catrgn.connector.analysis.Connector.PlotWindow;
import com.lanvebex.sbrc.catrgn.connector.analysis.Connector.Series;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds per-chart layout state in mutable fields, and every chart overwrites the margins, axis
 * ranges and steps left by the chart drawn before it.
 */
public class PlotsSVGRenderer {
    
    /**
     * Row 0 holds the variable ids used as column headers, and each later row holds one sample per
     * column as text, parsed with Float.parseFloat in getVariableData.
     */
    protected List<String[]> data;
    /**
     * Windows are updated in place by render, which sets each one's image.
     */
    protected List<PlotWindow> plotWindows;
    /**
     * Chart definitions are looked up by key in getChart; a content id that matches no chart is
     * drawn as nothing.
     */
    protected List<Chart> charts;
    
    // Generic - Chart - Legend dimensions parameters
    
    protected int width = 1000;
    /**
     * Reset to 700 for each window by getSVGPlotWindow while width stays 1000, so each window
     * image is 1000 by 700.
     */
    protected int height = 0;
    /**
     * Vertical space kept above each plot for the chart title, which sits at y 30; getSVGPlot
     * shifts the plot down by this amount and getSVGChart shortens it by the same.
     */
    protected int titleZoneHeight = 40;
    /**
     * Each series takes this many pixels from the bottom of its chart area for its legend row, so
     * three series use 66 pixels plus a 10-pixel gap.
     */
    protected int legendItemHeight = 22;
    
    // Margins
    
    protected int primaryYAxisMargin = 20;
    /**
     * getSVGPlot rewrites both margins for every chart: 80 when that axis has a unit to title and
     * 20 otherwise, with the primary margin set to 35 when neither axis has one.
     */
    protected int secondaryYAxisMargin = 20;
    /**
     * xMargin is the extra inset of the first and last x ticks of a line chart. yMargin is the gap
     * left at the top when the height is divided into y intervals.
     */
    protected int xMargin = 10;
    protected int yMargin = 20;
    
    // Axis parameters
    
    protected float xIntervalLenght = 0.0f;
    /**
     * xIntervalLenght is the data step between x ticks and xIntervalWidth the pixels between them
     * (for columns, the slot width per series). getSVGSeriesLine and getSVGSeriesColumn map values
     * using the ratio of the two.
     */
    protected float xIntervalWidth = 0.0f;
    /**
     * The primary step is in display units. yPrimaryIntervalWidth is the pixel height of one major
     * interval, shared by both y axes so that secondary labels sit on primary gridlines.
     */
    protected float yPrimaryIntervalLenght = 0.0f;
    protected float yPrimaryIntervalWidth = 0.0f;
    /**
     * Secondary data step per major interval. When no secondary axis is drawn it is copied from
     * the primary step, so secondary series use the primary scale.
     */
    protected float ySecondaryIntervalLenght = 0.0f;
    
    /**
     * Extremes of the values on each y axis, after any added zero; the series methods measure
     * pixel positions from these.
     */
    protected float primaryYAxisMin = 0.0f;
    protected float secondaryYAxisMin = 0.0f;
    protected float primaryYAxisMax = 0.0f;
    protected float secondaryYAxisMax = 0.0f;
    
    /**
     * Interval counts start at 7 for each window, shrink with container ratios and are raised to
     * at least 1 by the axis methods.
     */
    protected int primaryYAxisNumberOfInterval = 0;
    protected int xAxisNumberOfInterval = 0;
    
    // Column parameters
    
    protected String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    
    // Line Style
    
    protected HashMap<String, String> lineStyle = new HashMap<String, String> () {
        {
            // Values are SVG stroke-dasharray lists in pixels, keyed by a series dash style name;
            // none draws a continuous line.
            put("Solid", "none");//continuous line
            put("ShortDash", "6,2");
            put("ShortDot", "2,2");
            put("ShortDashDot", "6,2,2,2");
            put("ShortDashDotDot", "6,2,2,2,2,2");
            put("Dot", "2,6");
            put("Dash", "8,6");
            put("LongDash", "16,6");
            put("DashDot", "8,6,2,6");
            put("LongDashDot", "16,6,2,6");
            put("LongDashDotDot", "16,6,2,6,2,6");
        }
    };
    
    // Column Style
    
    protected HashMap<String, String> columnStyle = new HashMap<String, String> () {
        {
            // Values are the rotation of the stripe pattern in degrees, used both in the pattern
            // id and in its patternTransform.
            put("Solid", "");
            put("Striped -45", "-45");
            put("Striped 0", "0");
            put("Striped 45", "45");
            put("Striped 90", "90");
        }
    };
    
    /**
     * Source of localized messages and magnitude names.
     */
    protected Connector connector;
    
    /**
     * Key passed to chart.getSeries and chart.getAbscissa for the window being drawn; it is set to
     * GENERIC for generic windows.
     */
    protected String attachedAssessmentFullPath;
    /**
     * Context text shown in default legend labels.
     */
    protected String attachedAssessmentContext;
    
    // Units texts
    
    protected JsonArray magnitudes;
    
    /**
     * Stores the given references as they are; nothing is rendered until render is called.
     */
    public PlotsSVGRenderer(Connector connector, String context, List<String[]> data, List<PlotWindow> plotWindows, List<Chart> charts, JsonArray magnitudes) {
        this.connector = connector;
        this.data = data;
        this.plotWindows = plotWindows;
        this.charts = charts;
        this.magnitudes = magnitudes;
        this.attachedAssessmentContext = context;
    }
    
    // Generates all SVGs
    
    public List<PlotWindow> render() {
        
        // A null window list is returned as null without any work.
        if (this.plotWindows != null) {
            for (PlotWindow pw : this.plotWindows) {
                
                // Table-only windows get a null image, so callers must expect null images in the
                // returned list.
                if (this.containsTableOnly(pw, pw.getContent())) {
                    pw.setPlotImage(null);
                } else {
                    pw.setPlotImage(getSVGPlotWindow(pw));
                }
                
            }
        }
        
        // The same list is returned, with each window's image set.
        return this.plotWindows;
    }
    
    /**
     * Answers true only when every leaf of the content tree is a chart of type table. A chart leaf
     * that is missing or of another type gives false, and so does any content type other than
     * Chart or Container. Example: a container holding a table and a line chart gives false, so
     * the window is rendered and the table half shows the placeholder text.
     */
    protected boolean containsTableOnly(PlotWindow plotWindow, JsonObject content) {
        String contentType = content.getString("type");
        String contentId = content.getString("id");
        
        if (contentType.equals("Chart")) {
            Chart chart = getChart(contentId);
            if (chart != null && chart.getType().equals("table")) {
                return true;
            }
        } else if (contentType.equals("Container")) {
            JsonObject container = plotWindow.getContainers(contentId);
            JsonObject content1 = container.getJsonObject("content1");
            JsonObject content2 = container.getJsonObject("content2");
            
            return containsTableOnly(plotWindow, content1) && containsTableOnly(plotWindow, content2);
        }
        return false;
    }
    
    // Generates SVG Represenetation of the Plot
    
    protected ImageObject getSVGPlotWindow(PlotWindow plotWindow) {
        // svg receives the finished document, plots receives the drawn content, and def receives
        // the pattern definitions that columns reference by id.
        StringBuffer svg = new StringBuffer();
        StringBuffer plots = new StringBuffer();
        StringBuffer def = new StringBuffer();
        
        // Reset per window, because the axis methods overwrite the interval count fields while
        // drawing the previous window.
        height = 700;
        primaryYAxisNumberOfInterval = 7;
        xAxisNumberOfInterval = 7;
        
        // Only a fully empty data list gets the message; a table with just a header row still goes
        // through the recursion.
        if (data.isEmpty()) {
            plots.append("<text x=\"" + (width / 2) + "\" y=\"" + (height / 2) + "\" text-anchor=\"middle\" style=\"color:#ff0000;font-size:30px;fill:#ff0000;\"><tspan>" 
                                + this.connector.getNLSMessage("ReportGeneration.Method.GetAssessmentPlots.Message.NoData") +"</tspan></text>");
        } else {
            // Must be set before the recursion, since every chart reads its series and abscissa
            // through this key.
            this.attachedAssessmentFullPath = plotWindow.isGeneric() ? "GENERIC" : plotWindow.getAttachedAssessmentFullPath();
            this.recursiveSVGgeneration(plots, def, plotWindow, plotWindow.getContent(), width , height, xAxisNumberOfInterval, primaryYAxisNumberOfInterval);
        }
        
        // The defs block is written before the content and holds every stripe pattern that the
        // legend code asked for.
        svg.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + width + "\" height=\"" + height 
                + "\" viewBox=\"0 0 " + width + " " + height + "\">");
        svg.append("<rect width=\"" + width + "\" height=\"" + height + "\" style=\"fill:rgb(255,255,255);stroke-width:1;stroke:rgb(150,150,150)\"/>");
        svg.append("<defs>");
        svg.append(def);
        svg.append("</defs>");
        svg.append(plots);
        svg.append("</svg>");
        
        // The image holds the document as UTF-8 bytes, matching the encoding declared in the XML
        // header.
        ImageObject img = new ImageObject(new MediaData.MediaBuf(svg.toString().getBytes(StandardCharsets.UTF_8)), ImageType.SVG);
        
        svg.delete(0, svg.length());
        plots.delete(0, plots.length());
        def.delete(0, def.length());
        
        return img;
        
    }
    
    // Recursive iterations through JSON of plot window to generate chart in SVG format
    
    protected void recursiveSVGgeneration(StringBuffer svg, StringBuffer def, PlotWindow plotWindow, JsonObject content, int w, int h, int xNumberOfIntervals, int yNumberOfIntervals) {
        // Child output is collected in a local buffer and appended to svg at the end, so nested
        // containers build their groups before the parent sees them.
        StringBuffer plots = new StringBuffer();
        String contentType = content.getString("type");
        String contentId = content.getString("id");
        
        // A chart id with no matching chart draws nothing in its area.
        if (contentType.equals("Chart")) {
            Chart chart = getChart(contentId);
            if (chart != null) {
                if (chart.getType().equals("table")) {
                    // Tables are not drawn; a localized message is centered in the sub-area
                    // instead.
                    svg.append("<text x=\"" + (w / 2) + "\" y=\"" + (h / 2) + "\" text-anchor=\"middle\" style=\"color:#333333;font-size:18px;fill:#333333;\"><tspan>" 
                            + this.connector.getNLSMessage("ReportGeneration.Method.GetAssessmentPlots.Message.TablesNotSupported") +"</tspan></text>");
                } else {
                    this.getSVGChart(plots, def, chart, w, h, xNumberOfIntervals, yNumberOfIntervals);
                }
            }
        } else if (contentType.equals("Container")) {
            // ratio is the share of the area given to content1, and content2 gets the rest. A
            // direction other than Vertical or Horizontal draws neither child.
            JsonObject container = plotWindow.getContainers(contentId);
            JsonObject content1 = container.getJsonObject("content1");
            JsonObject content2 = container.getJsonObject("content2");
            String direction = container.getString("direction");
            // ratio must be a JSON number, since it is cast directly.
            double ratio = ((JsonNumber) container.get("ratio")).doubleValue();
            // Vertical splits the width and the x interval count. Example: w 1000, ratio 0.4 and 7
            // x intervals give content1 400 pixels with (int) 2.8 = 2 intervals, and give content2
            // 600 pixels with (int) 4.2 = 4 intervals, shifted right by 400.
            if (direction.equals("Vertical")) {
                
                this.recursiveSVGgeneration(plots, def, plotWindow, content1, (int) (w  * ratio), h, (int) (xNumberOfIntervals * ratio), yNumberOfIntervals);
                // The translate wraps only content2; content1 draws at the parent's origin, and
                // the shifts of nested groups add up.
                plots.append("<g transform=\"translate(" + (w * ratio) + ",0)\">");
                this.recursiveSVGgeneration(plots, def, plotWindow, content2, (int) (w  * (1-ratio)), h, (int) (xNumberOfIntervals * (1-ratio)), yNumberOfIntervals);
                plots.append("</g>");
                
            } else if (direction.equals("Horizontal")) {
                
                // Horizontal splits the height and the y interval count. Example: h 700 and ratio
                // 0.5 give each child 350 pixels and (int) 3.5 = 3 y intervals, with the second
                // child shifted down by 350.
                this.recursiveSVGgeneration(plots, def, plotWindow, content1, w, (int) (h * ratio), xNumberOfIntervals, (int) (yNumberOfIntervals * ratio));
                plots.append("<g transform=\"translate(0," + (h * ratio) + ")\">");
                this.recursiveSVGgeneration(plots, def, plotWindow, content2, w, (int) (h * (1-ratio)), xNumberOfIntervals, (int) (yNumberOfIntervals * (1-ratio)));
                plots.append("</g>");
                
            }
        }
        
        svg.append(plots);
        plots.delete(0, plots.length());
    }
    
    protected void getSVGChart(StringBuffer plot, StringBuffer def, Chart chart, int w, int h, int xNumberOfIntervals, int yNumberOfIntervals) {
        
        // The title is centered on the area at y 30, inside the zone reserved by titleZoneHeight.
        plot.append("<text x=\"" + (w / 2) + "\" y=\"30\" text-anchor=\"middle\" style=\"color:#333333;font-size:18px;fill:#333333;\"><tspan>" 
                        + escapeXml(chart.getTitle()) + "</tspan></text>");
        
        List<Series> series = chart.getSeries(this.attachedAssessmentFullPath);
        
        if (series != null) {
            
            // Legend rows are stacked upward from 10 pixels above the bottom, last series first,
            // so the first series ends on top. Example: h 700 and three series put rows at 668,
            // 646 and 624, leaving h at 624.
            ListIterator<Series> descendingSeries = series.listIterator(series.size());
            
            h = h - 10;
            
            while (descendingSeries.hasPrevious()) {
                Series s = descendingSeries.previous();
                h = h - this.legendItemHeight;
                this.getSVGLegendItem(plot, def, chart, s, h);
            }
        }
        // The plot takes the space between title and legend: with h 624 it is shifted down by 40
        // and given 584 pixels.
        this.getSVGPlot(plot, chart, w, titleZoneHeight, h - titleZoneHeight, xNumberOfIntervals, yNumberOfIntervals);
        
    }
    
    // Generates SVG Represenetation of the Plot
    
    protected void getSVGPlot(StringBuffer plot, Chart chart, int w, int verticalTranslation, int h, int xNumberOfIntervals, int yNumberOfIntervals) {
        // Everything below is drawn in plot-local coordinates, with the x axis line at h - 50.
        plot.append("<g transform=\"translate(0," + verticalTranslation + ")\">"); 
        
        // A non-empty unit on an axis means that axis gets a rotated title, which needs the wider
        // 80-pixel margin.
        boolean outerUnit = !chart.getUnit("primaryYAxis").equals("");
        boolean secondaryOuterUnit = !chart.getUnit("secondaryYAxis").equals("");
        
        if (outerUnit) {
            this.primaryYAxisMargin = 80;            
        } else {
            this.primaryYAxisMargin = 20;
        }
        
        if (secondaryOuterUnit) {
            this.secondaryYAxisMargin = 80;            
        } else {
            this.secondaryYAxisMargin = 20;
        }
        
        if (!outerUnit && !secondaryOuterUnit) {
            this.primaryYAxisMargin = 35;
        }
        
        List<Series> series = chart.getSeries(this.attachedAssessmentFullPath);
        
        // For both types the axis calls set the fields that the series calls read, so they must
        // come first. Chart types other than line and column get an empty group.
        switch (chart.getType()) {
            case "line" :
                this.getSVGxAxisLine(plot, chart, w, h, xNumberOfIntervals);
                this.getSVGyAxisLine(plot, chart, outerUnit, secondaryOuterUnit, w, h, yNumberOfIntervals);
                
                if (series != null) {
                    
                    for (Series s : series) {
                        this.getSVGSeriesLine(plot, s, h, chart.getAbscissa(this.attachedAssessmentFullPath), chart.getMagnitude("xAxis"), chart.getUnit("xAxis"), chart.getMagnitude(s.getYAxis()), chart.getUnit(s.getYAxis()));       
                    }
                }
                
                break;
                
            case "column" :
                // The slice index picks the one time sample that each column shows; -1 (no Time
                // data) makes the y axis and the columns draw nothing.
                int sliceIndex = this.getSVGxAxisColumn(plot, chart, w, h);
                // The same slice index selects which value of each series sets the y range.
                this.getSVGyAxisColumn(plot, sliceIndex, chart, outerUnit, secondaryOuterUnit, w, h, yNumberOfIntervals);
                
                // Generates columns
                
                if (series != null) {
                    // A series' position in the list sets its column slot, matching the x labels.
                    for (int index = 0; index < series.size(); index++) {
                        Series s = series.get(index);
                        this.getSVGSeriesColumn(plot, s, index, sliceIndex, h, chart.getMagnitude("xAxis"), chart.getUnit("xAxis"), chart.getMagnitude(s.getYAxis()), chart.getUnit(s.getYAxis()));
                    }
                }
                break;
        }
        plot.append("</g>");
    }

    // Generates xAxis for line (1st step)

    protected void getSVGxAxisLine(StringBuffer plot, Chart chart, int w, int h, int xNumberOfIntervals) {
        
        // Raised to at least 1, since container ratios can truncate the count to 0 and the step
        // computation divides by it.
        this.xAxisNumberOfInterval = Math.max(xNumberOfIntervals, 1);
        String abscissa = chart.getAbscissa(this.attachedAssessmentFullPath);
        // Abscissa values, already in the x axis display unit.
        List<Float> rawData = this.getValuesToDisplay(abscissa, chart.getMagnitude("xAxis"), chart.getUnit("xAxis"));
        
        // With no abscissa data nothing is drawn, and the x fields keep the values of the previous
        // chart.
        if (!rawData.isEmpty()) {
            float min = this.getMin(rawData);
            float max = this.getMax(rawData);
            String dataFormat = this.getFormat(min, max);
            
            // Example: an abscissa from 0 to 70 with 7 intervals gives a step of 10.
            this.xIntervalLenght = (max - min) / this.xAxisNumberOfInterval; // step in data
            // Pixel width available between the first and last tick. Example: w 1000 with primary
            // margin 35, secondary margin 20 and xMargin 10 on each side gives 1000 - 30 - 45 =
            // 925, so 7 intervals are about 132.1 pixels each.
            int areaLenght = w - (this.secondaryYAxisMargin + this.xMargin) - (this.primaryYAxisMargin + xMargin); // total interval to display interval(pixels) between labels
            // Since xIntervalLenght is (max - min) / n, this is the float rounding remainder in
            // steps. It is normally zero or close to zero.
            // A single abscissa value gives a zero step, and then no correction.
            float intervalCorrection = Math.abs(this.xIntervalLenght) < 3e-45f ? 0 : (max - min - this.xAxisNumberOfInterval * this.xIntervalLenght) / this.xIntervalLenght; // if no direct computation possible we need a correction factor double
            this.xIntervalWidth = areaLenght / (this.xAxisNumberOfInterval + intervalCorrection);
            
            plot.append("<g>");
            
            // Draws n + 1 ticks, each with its value label below: the first, for min, at primary
            // margin + xMargin, and the last, for max, at the right end.
            for (int index = 0; index <= this.xAxisNumberOfInterval; index++) {
                
                float value = min + index * xIntervalLenght; // value by step
                float x = primaryYAxisMargin + this.xMargin + index * this.xIntervalWidth;
                // Ticks hang 10 pixels below the x axis line at h - 50; labels sit at h - 30 and
                // the axis title at h - 10.
                plot.append("<path fill=\"none\" stroke=\"#ccd6eb\" stroke-width=\"1\" d=\"M " + x + " " + (h - 50) + " L " + x + " " + (h - 50 + 10) + "\" opacity=\"1\"></path>");
                plot.append("<text x=\"" + x + "\" y=\"" + (h - 30) + "\" style=\"color:#666666;cursor:default;font-size:11px;fill:#666666;\" "
                        + "text-anchor=\"middle\" opacity=\"1\"><tspan>" + String.format(dataFormat, value) + "</tspan></text>");
                
            }
            
            // A chart axis title takes priority. Otherwise the magnitude and unit label is used,
            // followed by the abscissa name unless the abscissa is Time.
            String label = (chart.getAxisTitle("xAxis").equals("") ? 
                    (this.getAxisLabel("xAxis", chart, null) + (abscissa.equals("Time") ? "" : " - " + abscissa)) :
                    (chart.getAxisTitle("xAxis")));
            
            // Centered between the two y margins.
            plot.append("<text x=\"" + ((w - this.secondaryYAxisMargin - this.primaryYAxisMargin) / 2 + this.primaryYAxisMargin) + "\" y=\"" + (h - 10) + 
                    "\" text-anchor=\"middle\"  style=\"color:#666666;fill:#666666;\"><tspan>" + escapeXml(label) + "</tspan></text>");
            
            plot.append("<path fill=\"none\" stroke=\"#ccd6eb\" stroke-width=\"1\" d=\"M " + this.primaryYAxisMargin + " " + (h - 50) + " L " + (w - this.secondaryYAxisMargin) + " " + (h - 50) + "\"></path>");
            
            plot.append("</g>");
            
        }
    }
    
    // Generates xAxis for column (1st step)

    protected int getSVGxAxisColumn(StringBuffer plot, Chart chart, int w, int h) {
        
        // Stays -1 when there is no Time data, which tells the y axis and column code to draw
        // nothing.
        int timeSliceIndex = -1;
        
        String unitMagnitude = chart.getMagnitude("xAxis");
        String unitValue = chart.getUnit("xAxis");
        
        // Columns always take their time slice from the Time variable, whatever the chart's
        // abscissa.
        List<Float> rawData = this.getValuesToDisplay("Time", unitMagnitude, unitValue);
        
        if (!rawData.isEmpty()) {
            double max;
            
            // With a fixed time, the nearest sample is chosen; reduce keeps the earlier sample on
            // a tie, and indexOf finds the first equal value. Example: times 0, 10, 20 and fixed
            // time 12 pick 10 at index 1. The axis title then shows the fixed time, not the chosen
            // sample.
            if (chart.getfixedTime() != null) {
                max = this.getValueToDisplay((float) ((JsonNumber) chart.getfixedTime()).doubleValue(), unitMagnitude, unitValue);
                
                Optional<Float> res = rawData.stream()
                    .reduce((time1, time2) -> (Math.abs(time2 - max) < Math.abs(time1 - max)) ? time2 : time1);
                if (res.isPresent()) {
                    timeSliceIndex = rawData.indexOf(res.get());
                }
            } else {
                // Without a fixed time the last sample is shown, labeled with the largest time.
                max = this.getMax(rawData);
                timeSliceIndex = rawData.size() - 1;
            }
            
            List<Series> series = chart.getSeries(this.attachedAssessmentFullPath);
            
            // Each series gets an equal slot; the division is done on ints before the float
            // assignment. Example: (1000 - 20 - 35) / 3 = 315 pixels.
            this.xIntervalWidth = (w - this.secondaryYAxisMargin - this.primaryYAxisMargin) / series.size();
            
            plot.append("<g>");
            
            // The n + 1 slot boundaries get ticks, and the n slots get their series name, or key
            // when unnamed, at their centers.
            for (int index = 0; index <= series.size() ; index++) { 
                float x = primaryYAxisMargin + index * this.xIntervalWidth;
                plot.append("<path fill=\"none\" stroke=\"#ccd6eb\" stroke-width=\"1\" d=\"M " + x + " " + (h - 50) + " L " + x + " " + (h - 50 + 10) + "\" opacity=\"1\"></path>");
                
                if (index != series.size()) { // if not last
                    String value = series.get(index).getName().equals("") ? series.get(index).getkey() : series.get(index).getName();
                    plot.append("<text x=\"" + (x + this.xIntervalWidth / 2) + "\" style=\"color:#666666;cursor:default;font-size:11px;fill:#666666;\" text-anchor=\"middle\" y=\"" + (h - 30) + "\" opacity=\"1\"><tspan>" + escapeXml(value) + "</tspan></text>");
                }
                
            }
            
            // Decimals for the time value follow its size: two under 1, one under 20, and none
            // otherwise.
            String dataFormat = this.getFormat(max);
            
            // The default title adds the time shown, in the form magnitude : 12.0 (unit).
            String label = (chart.getAxisTitle("xAxis").equals("") ? 
                    (this.getAxisLabel("xAxis", chart, String.format(dataFormat, max))) :
                    (chart.getAxisTitle("xAxis")));
            
            plot.append("<text x=\"" + ((w - this.secondaryYAxisMargin - this.primaryYAxisMargin) / 2 + this.primaryYAxisMargin) + "\" y=\"" + (h - 10) + 
                    "\" text-anchor=\"middle\"  style=\"color:#666666;fill:#666666;\">"
                    + "<tspan>" + escapeXml(label) + "</tspan></text>");
                        
            plot.append("<path fill=\"none\" stroke=\"#ccd6eb\" stroke-width=\"1\" d=\"M " + this.primaryYAxisMargin + " " + (h - 50) + " L " + (w - this.secondaryYAxisMargin) + " " + (h - 50) + "\"></path>");
            
            plot.append("</g>");
            
        }
        
        return timeSliceIndex;
    }
    
    // yaxis contribution for line
    
    protected void getSVGyAxisLine(StringBuffer plot, Chart chart, boolean outerUnit, boolean secondaryOuterUnit, int w, int h, int yNumberOfIntervals) {
        // Collects every plotted value of each series per axis, in that axis's display unit, to
        // set each axis range.
        List<Series> series = chart.getSeries(this.attachedAssessmentFullPath);
        List<Float> primaryYAxisData = new ArrayList<Float>();
        List<Float> secondaryYAxisData = new ArrayList<Float>();
        
        // With a primary unit, series are split by magnitude, and a series matching neither axis
        // magnitude adds nothing to either range. The secondary axis is drawn only when it has a
        // unit too.
        if (outerUnit) {
            
            // Separating series in primary and secondary staff
            
            for (Series s : series) {
                if (s.getMagnitude().equals(chart.getMagnitude("primaryYAxis"))) {
                    primaryYAxisData.addAll(this.getValuesToDisplay(s.getkey(), chart.getMagnitude("primaryYAxis"), chart.getUnit("primaryYAxis")));
                } else if (s.getMagnitude().equals(chart.getMagnitude("secondaryYAxis"))) {
                    secondaryYAxisData.addAll(this.getValuesToDisplay(s.getkey(), chart.getMagnitude("secondaryYAxis"), chart.getUnit("secondaryYAxis")));
                }
            }
            
            // External line
            
            this.getSVGPrimaryYAxisLine(plot, chart, primaryYAxisData, outerUnit, w, h, yNumberOfIntervals);

            // Internal line
            
            if (secondaryOuterUnit) {
                this.getSVGSecondaryYAxisLine(plot, chart, secondaryYAxisData, secondaryOuterUnit, w, h);
            }
            
        } else {
            
            // Without a primary unit, every series is converted with the primary axis magnitude
            // and unit and shares one scale.
            for (Series s : series) {
                primaryYAxisData.addAll(this.getValuesToDisplay(s.getkey(), chart.getMagnitude("primaryYAxis"), chart.getUnit("primaryYAxis")));
            }
            
            // External line
            
            this.getSVGPrimaryYAxisLine(plot, chart, primaryYAxisData, outerUnit, w, h, yNumberOfIntervals);
            
            // Series on the secondary axis are drawn on the primary scale too.
            this.secondaryYAxisMin = this.primaryYAxisMin;
            // Only min and step are copied, which is all getSVGSeriesLine reads.
            this.ySecondaryIntervalLenght = this.yPrimaryIntervalLenght;
            
        }
        
    }
    
    // yaxis contribution for column

    protected void getSVGyAxisColumn(StringBuffer plot, int timeSliceIndex, Chart chart, boolean primaryOuterUnit, boolean secondaryYOuterUnit, int w, int h, int yNumberOfIntervals) {
        // The range is set only by the value each series has at the chosen time slice, since each
        // column shows only that value.
        List<Series> series = chart.getSeries(this.attachedAssessmentFullPath);
        List<Float> primaryYAxisData = new ArrayList<Float>();
        List<Float> secondaryYAxisData = new ArrayList<Float>();
        
        if (timeSliceIndex != -1) {
            if (primaryOuterUnit) {
                
                // Separating series in primary and secondary staff
                
                for (Series s : series) {
                    if (s.getMagnitude().equals(chart.getMagnitude("primaryYAxis"))) {
                        List<Float> rawValue = this.getValuesToDisplay(s.getkey(), chart.getMagnitude("primaryYAxis"), chart.getUnit("primaryYAxis"));
                        // A series with an empty value list adds nothing to the range.
                        if (!rawValue.isEmpty() && rawValue.size() >= timeSliceIndex) {
                            primaryYAxisData.add(rawValue.get(timeSliceIndex));
                        }
                    } else if (s.getMagnitude().equals(chart.getMagnitude("secondaryYAxis"))) {
                        List<Float> rawValue = this.getValuesToDisplay(s.getkey(), chart.getMagnitude("secondaryYAxis"), chart.getUnit("secondaryYAxis"));
                        if (!rawValue.isEmpty() && rawValue.size() >= timeSliceIndex) {
                            secondaryYAxisData.add(rawValue.get(timeSliceIndex));
                        }
                    }
                }
                
                // External line
                
                this.getSVGPrimaryYAxisColumn(plot, chart, primaryYAxisData, primaryOuterUnit, w, h, yNumberOfIntervals);
                
                // Internal line
                
                if (secondaryYOuterUnit) {
                    this.getSVGSecondaryYAxisColumn(plot, chart, secondaryYAxisData, secondaryYOuterUnit, w, h);
                }
                
            } else {
                
                for (Series s : series) {
                    
                    List<Float> rawValue = this.getValuesToDisplay(s.getkey(), chart.getMagnitude("primaryYAxis"), chart.getUnit("primaryYAxis"));
                    if (!rawValue.isEmpty() && rawValue.size() >= timeSliceIndex) {
                        primaryYAxisData.add(rawValue.get(timeSliceIndex));
                    }
                }
                
                // External line
                
                this.getSVGPrimaryYAxisColumn(plot, chart, primaryYAxisData, primaryOuterUnit, w, h, yNumberOfIntervals);
                
                // Series on the secondary axis are drawn on the primary scale too.
                this.secondaryYAxisMin = this.primaryYAxisMin;
                // Min, max and step are all copied, because getSVGSeriesColumn reads all three for
                // secondary series.
                this.secondaryYAxisMax = this.primaryYAxisMax;
                this.ySecondaryIntervalLenght = this.yPrimaryIntervalLenght;
                
            }
            
        }
        
    }
    
    // Series on primary yaxis line
    
    protected void getSVGPrimaryYAxisLine(StringBuffer plot, Chart chart, List<Float> rawData, boolean outerUnit, int w, int h, int yNumberOfIntervals) {
        
        // At least one interval, as in getSVGxAxisLine.
        this.primaryYAxisNumberOfInterval = Math.max(yNumberOfIntervals, 1);
        
        // No data leaves the group undrawn and the y fields as the previous chart left them.
        if (!rawData.isEmpty()) {
            float min = this.getMin(rawData);
            float max = this.getMax(rawData);
            String dataFormat = this.getFormat(min, max);
            
            this.primaryYAxisMin = min;
            this.primaryYAxisMax = max;
            
            // The range is spread over n * 5 - 2 minor steps and a major step is five of them,
            // leaving one minor step of padding below min and one above max. Example: min 0, max
            // 66 and 7 intervals give 66 / 33 * 5 = 10, with labels -2, 8, up to 68.
            this.yPrimaryIntervalLenght = (max - min) / (this.primaryYAxisNumberOfInterval * 5 - 2) * 5;
            // Integer division: with h 584 and yMargin 20, each major interval is (584 - 70) / 7 =
            // 73 pixels, counted up from the x axis line.
            this.yPrimaryIntervalWidth = ((h - 50 - this.yMargin) / this.primaryYAxisNumberOfInterval);
            
            plot.append("<g>");
            
            for (int index = 0; index <= this.primaryYAxisNumberOfInterval; index++) {
                // The first label sits one minor step below min, matching the padding in the step above.
                float value = min - this.yPrimaryIntervalLenght / 5 + index * this.yPrimaryIntervalLenght; // value by step
                // Major gridline positions, from the x axis line upward.
                float y = h - 50 - index * this.yPrimaryIntervalWidth;
                
                plot.append("<path fill=\"none\" stroke=\"#e6e6e6\" stroke-width=\"1\" d=\"M " 
                        + this.primaryYAxisMargin + " " + y + " L " 
                        + (w - this.secondaryYAxisMargin) + " " + y + "\" opacity=\"1\"></path>");
                // The test against 3e-45f (about twice the smallest positive float) only catches
                // an exactly or nearly zero range. A flat range gets one label, at index 3. A flat
                // series is drawn at that height by getSVGSeriesLine.
                if (Math.abs(max - min) < 3e-45f && index == 3 || Math.abs(max - min) > 3e-45f) {                    
                    plot.append("<text x=\"" + (this.primaryYAxisMargin - 10) + "\" y=\"" + y + "\" style=\"color:#666666;cursor:default;font-size:11px;fill:#666666;\" text-anchor=\"end\" opacity=\"1\"><tspan>" + String.format(dataFormat, value) + "</tspan></text>");
                }
                
                // Add minor lines
                
                if (index != this.primaryYAxisNumberOfInterval) {
                    // Four minor gridlines split each major interval into fifths; none are drawn
                    // above the top line.
                    for (int minors = 1; minors < 5; minors++) {
                        float ym = y - minors * (this.yPrimaryIntervalWidth / 5);
                        plot.append("<path fill=\"none\" stroke=\"#f2f2f2\" stroke-width=\"1\" d=\"M " 
                                + this.primaryYAxisMargin + " " + ym + " L " 
                                + (w - this.secondaryYAxisMargin) + " " + ym + "\" opacity=\"1\"></path>");
                    }
                }
            }
            
            // With a unit, the axis title is rotated to read upward along the left margin at x 20.
            if (outerUnit) {
                String axisLabel = (chart.getAxisTitle("primaryYAxis").equals("") ? 
                        (this.getAxisLabel("primaryYAxis", chart, null)) :
                        (chart.getAxisTitle("primaryYAxis")));
                
                plot.append("<text x=\"" + 20 + "\" y=\"" + (h / 2 - 10) + "\" text-anchor=\"middle\" transform=\"rotate(270 " + 20 + " " + (h / 2 - 10) + ")\""
                        + " style=\"color:#666666;fill:#666666;\">"
                        + "<tspan>" + escapeXml(axisLabel) + "</tspan></text>");
            }
            
            plot.append("</g>");
        }
    }
    
    protected void getSVGPrimaryYAxisColumn(StringBuffer plot, Chart chart, List<Float> rawData, boolean outerUnit, int w, int h, int yNumberOfIntervals) {
        
        // primary data for yaxis columns always contains axis
        this.primaryYAxisNumberOfInterval = Math.max(yNumberOfIntervals, 1);
        
        if (!rawData.isEmpty()) {
            // Zero is added to the range so that every bar has a zero baseline on the axis; this
            // changes the caller's list.
            rawData.add(0f);
            float min = this.getMin(rawData);
            float max = this.getMax(rawData);
            String dataFormat = this.getFormat(min, max);
            
            this.primaryYAxisMin = min;
            this.primaryYAxisMax = max;
            
            // When the range ends at zero, padding is needed on one side only, so n * 5 - 1 minor
            // steps are used. Example: values up to 68 with 7 intervals give 68 / 34 * 5 = 10 and
            // labels 0 to 70; values all down to -68 give labels -70 to 0.
            if (Math.abs(max) < 3e-45f || Math.abs(min) < 3e-45f) {
                this.yPrimaryIntervalLenght = (max - min) /  (this.primaryYAxisNumberOfInterval * 5 - 1) * 5;
            } else {
                this.yPrimaryIntervalLenght = (max - min) / (this.primaryYAxisNumberOfInterval * 5 - 2) * 5;
            }
            
            this.yPrimaryIntervalWidth = ((h - 50 - this.yMargin) / this.primaryYAxisNumberOfInterval);
            
            plot.append("<g>");
            
            for (int index = 0; index <= this.primaryYAxisNumberOfInterval; index++) {
                float value = 0.0f;
                // When the range starts at zero, labels start exactly at zero; otherwise they
                // start one minor step below min.
                if (max > 0 && Math.abs(min) < 3e-45f) {
                    value = min + index * this.yPrimaryIntervalLenght; // value by step
                } else {
                    value = min - this.yPrimaryIntervalLenght / 5 + index * this.yPrimaryIntervalLenght; // value by step
                }
                float y = h - 50 - index * this.yPrimaryIntervalWidth;
                
                plot.append("<path fill=\"none\" stroke=\"#e6e6e6\" stroke-width=\"1\" d=\"M " 
                        + this.primaryYAxisMargin + " " + y + " L " 
                        + (w - this.secondaryYAxisMargin) + " " + y + "\" opacity=\"1\"></path>");
                // Same label rule as the line axis: a flat range gets a single label, at index 3.
                if (Math.abs(max - min) < 3e-45f && index == 3 || Math.abs(max - min) > 3e-45f) {
                    plot.append("<text x=\"" + (this.primaryYAxisMargin - 10) + "\" y=\"" + y + "\" style=\"color:#666666;cursor:default;font-size:11px;fill:#666666;\" text-anchor=\"end\" opacity=\"1\"><tspan>" + String.format(dataFormat, value) + "</tspan></text>");
                }
                
                // Add minor lines
                
                if (index != this.primaryYAxisNumberOfInterval) {
                    for (int minors = 1; minors < 5; minors++) {
                        float ym = y - minors * (this.yPrimaryIntervalWidth / 5);
                        plot.append("<path fill=\"none\" stroke=\"#f2f2f2\" stroke-width=\"1\" d=\"M " 
                                + this.primaryYAxisMargin + " " + ym + " L " 
                                + (w - this.secondaryYAxisMargin) + " " + ym + "\" opacity=\"1\"></path>");
                    }
                }
            }
            
            if (outerUnit) {
                String axisLabel = (chart.getAxisTitle("primaryYAxis").equals("") ? 
                        (this.getAxisLabel("primaryYAxis", chart, null)) :
                        (chart.getAxisTitle("primaryYAxis")));
                
                plot.append("<text x=\"" + 20 + "\" y=\"" + (h / 2 - 10) + "\" text-anchor=\"middle\" transform=\"rotate(270 " + 20 + " " + (h / 2 - 10) + ")\" style=\"color:#666666;fill:#666666;\"><tspan>" + escapeXml(axisLabel) + "</tspan></text>");
            }
            
            plot.append("</g>");
        }
    }
    
    /**
     * Draws only the labels of the right axis, reusing the primary interval count and pixel
     * height. It must run after the primary axis, and its labels sit on the primary gridlines.
     */
    protected void getSVGSecondaryYAxisLine(StringBuffer plot, Chart chart, List<Float> rawData, boolean outerUnit, int w, int h) {
        if (!rawData.isEmpty()) {
            float min = this.getMin(rawData);
            float max = this.getMax(rawData);
            String dataFormat = this.getFormat(min, max);
            
            this.secondaryYAxisMin = min;
            this.secondaryYAxisMax = max;
            
            // Same padding rule as the primary line axis, applied to the secondary range.
            this.ySecondaryIntervalLenght = (max - min) / (this.primaryYAxisNumberOfInterval * 5 - 2) * 5;
            
            plot.append("<g>");
            
            for (int index = 0; index <= this.primaryYAxisNumberOfInterval; index++) {
                float value = min - this.ySecondaryIntervalLenght / 5 + index * this.ySecondaryIntervalLenght; // value by step
                float y = h - 50 - index * this.yPrimaryIntervalWidth;
                
                if (Math.abs(max - min) < 3e-45f && index == 3 || Math.abs(max - min) > 3e-45f) {
                    // Labels are right-aligned at w - 45, inside the secondary margin.
                    plot.append("<text x=\"" + (w - 45) + "\" y=\"" + y + "\" style=\"color:#666666;cursor:default;font-size:11px;fill:#666666;\" text-anchor=\"end\" opacity=\"1\"><tspan>" + String.format(dataFormat, value) + "</tspan></text>");
                }
            }
            
            if (outerUnit) {
                String axisLabel = (chart.getAxisTitle("secondaryYAxis").equals("") ? 
                        (this.getAxisLabel("secondaryYAxis", chart, null)) :
                        (chart.getAxisTitle("secondaryYAxis")));
                
                // The secondary title is rotated to read downward near the right edge.
                plot.append("<text x=\"" + (w - 20) + "\" y=\"" + (h / 2 - 10) + "\" text-anchor=\"middle\" transform=\"rotate(90 " + (w - 20) + " " + (h / 2 - 10) + ")\""
                        + " style=\"color:#666666;fill:#666666;\">"
                        + "<tspan>" + escapeXml(axisLabel) + "</tspan></text>");
            }
            
            plot.append("</g>");
        }
    }
    
    /**
     * Column form of the secondary axis: zero is added to the range, and the padding rule follows
     * the primary column axis.
     */
    protected void getSVGSecondaryYAxisColumn(StringBuffer plot, Chart chart, List<Float> rawData, boolean outerUnit, int w, int h) {
        if (!rawData.isEmpty()) {
            rawData.add(0f);
            float min = this.getMin(rawData);
            float max = this.getMax(rawData);
            String dataFormat = this.getFormat(min, max);
            
            this.secondaryYAxisMin = min;
            this.secondaryYAxisMax = max;
            
            if (Math.abs(max) < 3e-45f || Math.abs(min) < 3e-45f) {
                this.ySecondaryIntervalLenght = (max - min) / (this.primaryYAxisNumberOfInterval * 5 - 1) * 5;
            } else {
                this.ySecondaryIntervalLenght = (max - min) / (this.primaryYAxisNumberOfInterval * 5 - 2) * 5;
            }
            
            // Same formula as the primary axis; it sets the value here even when the primary axis
            // had no data and drew nothing.
            this.yPrimaryIntervalWidth = ((h - 50 - this.yMargin) / this.primaryYAxisNumberOfInterval);
            
            plot.append("<g>");
            
            for (int index = 0; index <= this.primaryYAxisNumberOfInterval; index++) {
                float value = 0.0f;
                if (max > 0 && Math.abs(min) < 3e-45f) {
                    value = min + index * this.ySecondaryIntervalLenght; // value by step
                } else {
                    value = min - this.ySecondaryIntervalLenght / 5 + index * this.ySecondaryIntervalLenght; // value by step
                }
                float y = h - 50 - index * this.yPrimaryIntervalWidth;
                
                if (Math.abs(max - min) < 3e-45f && index == 3 || Math.abs(max - min) > 3e-45f) {
                    plot.append("<text x=\"" + (w - 45) + "\" y=\"" + y + "\" style=\"color:#666666;cursor:default;font-size:11px;fill:#666666;\" text-anchor=\"end\" opacity=\"1\"><tspan>" + String.format(dataFormat, value) + "</tspan></text>");
                }
            }
            
            if (outerUnit) {
                String axisLabel = (chart.getAxisTitle("secondaryYAxis").equals("") ? 
                        (this.getAxisLabel("secondaryYAxis", chart, null)) :
                        (chart.getAxisTitle("secondaryYAxis")));
                
                plot.append("<text x=\"" + (w - 20) + "\" y=\"" + (h / 2 - 10) + "\" text-anchor=\"middle\" transform=\"rotate(90 " + (w - 20) + " " + (h / 2 - 10) + ")\" style=\"color:#666666;fill:#666666;\"><tspan>" + escapeXml(axisLabel) + "</tspan></text>");
            }
            
            plot.append("</g>");
        }
    }
    
    protected void getSVGSeriesLine(StringBuffer plot, Series s, int h, String abscissa, String unitMagnitude, String unitValue, String seriesMagnitude, String seriesUnit) {
        String coordinates = "";
        float y = 0.0f;
        float x = 0.0f;
        
        List<Float> rawData = this.getValuesToDisplay(s.getkey(), seriesMagnitude, seriesUnit);
        List<Float> rawDataX = this.getValuesToDisplay(abscissa, unitMagnitude, unitValue);
        
        // A series is drawn only when it has as many values as the abscissa; otherwise it is
        // skipped.
        if (!rawDataX.isEmpty() && !rawData.isEmpty() && rawDataX.size() == rawData.size()) {
            
            plot.append("<g>");
            
            for (int index = 0; index < rawDataX.size(); index++) {
                
                // x is measured from the smallest abscissa value, where getSVGxAxisLine starts the
                // axis, with the pixels-per-unit ratio set there. A zero step leaves x at the start.
                x = primaryYAxisMargin + this.xMargin + (Math.abs(this.xIntervalLenght) < 3e-45f ? 0 : (rawDataX.get(index) - this.getMin(rawDataX)) * this.xIntervalWidth / this.xIntervalLenght);
                
                // y counts up from the x axis line, in pixels per unit, starting from the axis min
                // plus one minor step of padding. Example: min 0, step 10, interval 73 pixels and
                // value 30 give (30 + 2) * 7.3 = 233.6 pixels above h - 50.
                if (s.getYAxis().equals("primaryYAxis")) {
                    // A zero step means a flat range, drawn on the index-3 gridline where the lone
                    // label is.
                    if (Math.abs(this.yPrimaryIntervalLenght) < 3e-45f) {
                        y = h - 50 - 3 * this.yPrimaryIntervalWidth; 
                    } else {
                        y = h - 50 - (rawData.get(index) - this.primaryYAxisMin + this.yPrimaryIntervalLenght / 5) * this.yPrimaryIntervalWidth / this.yPrimaryIntervalLenght;
                    }
                    
                } else if (s.getYAxis().equals("secondaryYAxis")) {
                    if (Math.abs(this.ySecondaryIntervalLenght) < 3e-45f) {
                        y = h - 50 - 3 * this.yPrimaryIntervalWidth; 
                    } else {
                        y = h - 50 - (rawData.get(index) - this.secondaryYAxisMin + this.ySecondaryIntervalLenght / 5) * this.yPrimaryIntervalWidth / this.ySecondaryIntervalLenght;
                    }
                }
                
                // The first point starts the path and the rest are joined by straight segments.
                if (index == 0) {
                    coordinates = coordinates + "M " + x + " " + y + " ";
                } else {
                    coordinates = coordinates + "L " + x + " " + y + " ";
                }
            }
            
            // The dash pattern comes from lineStyle, by the series dash style name.
            plot.append("<path fill=\"none\" d=\"" + coordinates + "\" stroke=\"" + escapeXml(s.getColor()) + "\" stroke-width=\"2\" stroke-dasharray=\"" + this.lineStyle.get(s.getDashStyle()) + "\"></path>");
            plot.append("</g>");
        }
    }
    
    protected void getSVGSeriesColumn(StringBuffer plot, Series s, int index, int slice, int h, String unitMagnitude, String unitValue, String seriesMagnitude, String seriesUnit) {
        float x = 0.0f; //relative
        float y = 0.0f; //relative
        float ydiff = 0.0f;
        
        // -1 means no time slice was found, and no column is drawn.
        if (slice != -1) {
            Float rawData = null;
            List<Float> rawDataY = this.getValuesToDisplay(s.getkey(), seriesMagnitude, seriesUnit);
            // Only the value at the chosen time slice is drawn.
            if (!rawDataY.isEmpty() && rawDataY.size() >= slice) {
                rawData = rawDataY.get(slice);
            }
            
            if (rawData != null) {
                
                plot.append("<g>");
                
                // The bar starts a quarter slot in and is half a slot wide, so it is centered.
                // Example: slot 315 and index 1 give x = 35 + 78.75 + 315 = 428.75 and width
                // 157.5.
                x = primaryYAxisMargin + this.xIntervalWidth / 4 + 
                        index * this.xIntervalWidth;
                
                if (s.getYAxis().equals("primaryYAxis")) {
                    // The bar height is the magnitude in pixels: |value| times pixels per axis
                    // unit. The sign is handled by where y is placed.
                    // When all values are zero the step is zero, and the bar is flat on the index-3
                    // gridline, where the lone label sits.
                    ydiff = Math.abs(this.yPrimaryIntervalLenght) < 3e-45f ? 0 : Math.abs(rawData) * this.yPrimaryIntervalWidth / this.yPrimaryIntervalLenght; // field size
                    
                    // There are four placements. A flat range puts the bar on the index-3 line.
                    // When all values are at or below zero, every bar hangs down from the zero
                    // line at the top. When the range starts at zero, the bar rises from the x
                    // axis line to the value. With mixed signs, a positive bar's top is at its
                    // value and a negative bar's top is at zero.
                    if (Math.abs(this.yPrimaryIntervalLenght) < 3e-45f) {
                        y = h - 50 - 3 * this.yPrimaryIntervalWidth;
                    } else if (Math.abs(this.primaryYAxisMax) < 3e-45f) {
                        // Example: with min -68, step 10 and 73-pixel intervals, zero lies (68 +
                        // 2) * 7.3 = 511 pixels above h - 50, and a value of -30 hangs 219 pixels
                        // down from there.
                        y = h - 50 - (-this.primaryYAxisMin + this.yPrimaryIntervalLenght / 5) * this.yPrimaryIntervalWidth / this.yPrimaryIntervalLenght;
                    } else if (Math.abs(this.primaryYAxisMin) < 3e-45f) {
                        // Here zero is on the x axis line, so the bar's top is at the value's
                        // height and its bottom at h - 50.
                        y = h - 50 - rawData * this.yPrimaryIntervalWidth / this.yPrimaryIntervalLenght;
                    } else {
                        if (rawData > 0) {
                            y = h - 50 - (rawData - this.primaryYAxisMin + this.yPrimaryIntervalLenght / 5) * this.yPrimaryIntervalWidth / this.yPrimaryIntervalLenght;    
                        } else {
                            y = h - 50 - (-this.primaryYAxisMin + this.yPrimaryIntervalLenght / 5) * this.yPrimaryIntervalWidth / this.yPrimaryIntervalLenght;
                        }
                    }
                    
                } else if (s.getYAxis().equals("secondaryYAxis")) {
                    // Same placement as the primary case, measured on the secondary scale with the
                    // shared interval height.
                    ydiff = Math.abs(this.ySecondaryIntervalLenght) < 3e-45f ? 0 : Math.abs(rawData) * this.yPrimaryIntervalWidth / this.ySecondaryIntervalLenght; // field size
                    
                    if (Math.abs(this.ySecondaryIntervalLenght) < 3e-45f) {
                        y = h - 50 - 3 * this.yPrimaryIntervalWidth;
                    } else if (Math.abs(this.secondaryYAxisMax) < 3e-45f) {
                        y = h - 50 - (-this.secondaryYAxisMin + this.ySecondaryIntervalLenght / 5) * this.yPrimaryIntervalWidth / this.ySecondaryIntervalLenght;
                    } else if (Math.abs(this.secondaryYAxisMin) < 3e-45f) {
                        y = h - 50 - rawData * this.yPrimaryIntervalWidth / this.ySecondaryIntervalLenght;
                    } else {
                        if (rawData > 0) {
                            y = h - 50 - (rawData - this.secondaryYAxisMin + this.ySecondaryIntervalLenght / 5) * this.yPrimaryIntervalWidth / this.ySecondaryIntervalLenght; 
                        } else {
                            y = h - 50 - (-this.secondaryYAxisMin + this.ySecondaryIntervalLenght / 5) * this.yPrimaryIntervalWidth / this.ySecondaryIntervalLenght;
                        }
                    }
                }
                
                // A striped fill refers to a pattern that getSVGLegendItem adds to def.
                // Legend items are therefore generated before columns in getSVGChart.
                if (!s.getDashStyle().equals("Solid")) {
                    plot.append("<rect x=\"" + x + "\" y=\"" + y + "\" width=\"" + this.xIntervalWidth / 2 + "\" height=\"" + ydiff + "\" fill=\"url(#lightstripe-" + escapeXml(s.getColor().substring(1)) + "-" + this.columnStyle.get(s.getDashStyle()) + "-" + uuid + ")\" stroke=\"#ffffff\" stroke-width=\"1\" stroke-dasharray=\"" + "none" + "\"></rect>");
                } else {
                    plot.append("<rect x=\"" + x + "\" y=\"" + y + "\" width=\"" + this.xIntervalWidth / 2 + "\" height=\"" + ydiff + "\" fill=\"" + escapeXml(s.getColor()) + "\" stroke=\"#ffffff\" stroke-width=\"1\"></rect>");                
                }
                plot.append("</g>");
            }
        }
    }
    
    protected void getSVGLegendItem(StringBuffer plot, StringBuffer def, Chart chart, Series series, int h) {
        
        // Generates legends of series
        
        int i = series.getkey().lastIndexOf(".");
        String value = series.getkey().substring(i + 1);
        String port = series.getkey().substring(0, i);
        
        // The axis unit is shown by its localized name when the series magnitude is known.
        String unit = chart.getUnit(series.getYAxis());
        JsonObject m = this.getMagnitude(series.getMagnitude());
        
        if (m != null) {
            unit = this.getNLSUnit(m, unit);
        }
        
        String color = series.getColor();
        
        // Each legend row is shifted to x 13 and the given height; the swatch is 16 pixels wide
        // and the text starts at x 21.
        plot.append("<g transform=\"translate(13," + h + ")\">");
        
        switch(chart.getType()) {
            
            case "line" :
                plot.append("<path fill=\"none\" d=\"M 0 14 L 16 14\" stroke-dasharray=\"" + this.lineStyle.get(series.getDashStyle())+ "\" stroke=\"" + escapeXml(color) + "\" stroke-width=\"2\"></path>");
                break;
                
                
            case "column" :
                
                if (!series.getDashStyle().equals("Solid")) {
                    // The striped swatch uses the pattern that the next line adds to def, with the
                    // same id parts.
                    plot.append("<rect x=\"2\" y=\"7\" width=\"12\" height=\"12\" fill=\"url(#lightstripe-" + escapeXml(color.substring(1)) + "-" + this.columnStyle.get(series.getDashStyle()) + "-" + uuid + ")\" rx=\"6\" ry=\"6\"></rect>");
                    this.addStripedColorDefs(def, color, this.columnStyle.get(series.getDashStyle()));
                } else {
                    plot.append("<rect x=\"2\" y=\"7\" width=\"12\" height=\"12\" fill=\"" + escapeXml(color) + "\" rx=\"6\" ry=\"6\"></rect>");    
                }
                
                break;
        }
        
        // An unnamed series is labeled as value [unit]  - context  (port), for example Temp [K]  -
        // ctx  (P1); a named series shows only its name.
        plot.append("<text x=\"21\" y=\"18\" style=\"color:#333333;font-size:12px;font-weight:bold;cursor:pointer;fill:#333333;\" text-anchor=\"start\">"
                + "<tspan>" + escapeXml(series.getName().equals("") ? (value + " [" + unit + "]  - " + this.attachedAssessmentContext + "  (" + port + ")") : series.getName()) + "</tspan></text>");
        plot.append("</g>");
    }
    
    // Methods
    
    protected void addStripedColorDefs(StringBuffer def, String color, String orientation) {
        
        // The pattern id is the color without its first character, then the orientation, then this
        // renderer's uuid. It must match the id built in getSVGSeriesColumn and getSVGLegendItem
        // exactly. The tile is 8x8 in the series color, with a white vertical line, rotated by
        // orientation degrees.
        def.append("<pattern id=\"lightstripe-" + escapeXml(color.substring(1)) + "-" + orientation + "-" + this.uuid + "\" patternUnits=\"userSpaceOnUse\" width=\"8\" height=\"8\" patternTransform=\"rotate(" + orientation + ")\">");
        def.append("<rect x=\"0\" y=\"0\" width=\"8\" height=\"8\" fill=\"" + escapeXml(color) + "\"></rect>");
        def.append("<line x1=\"0\" y=\"0\" x2=\"0\" y2=\"8\" stroke=\"#FFFFFF\" stroke-width=\"2\"></line>");
        def.append("</pattern>");
    }
    
    /**
     * Replaces the five XML special characters with entities, so that titles, names and colors can
     * be placed in text and attribute values; null comes back as null.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    protected Chart getChart(String id) {
        
        // Method to get a chart with its key
        
        for (Chart c : this.charts) {
            // Returns the first chart with a matching key, or null when none matches.
            if (c.getkey().equals(id)) {
                return c;
            }
        }
        return null;
    }
    
    protected List<Float> getVariableData(String variableId) {
        
        // Method to get all raw data for a variable
        
        List<Float> data = new ArrayList<Float>();
        // Finds the column whose header equals the id; with duplicated headers the last one wins,
        // because the loop does not stop at a match.
        int i = -1;
        for (int k=0; k < this.data.get(0).length; k++) {
            if (variableId.equals(this.data.get(0)[k])) {
                i = k;
            }
        }
        
        // An unknown id gives an empty list. Otherwise every data row is parsed, so a non-numeric
        // cell throws NumberFormatException.
        if (i > -1) {
            for (int h=1; h < this.data.size(); h++) {
                data.add(Float.parseFloat(this.data.get(h)[i]));
            }
        }
        
        return data;
    }
    
    /**
     * The list must not be empty, since get(0) is read first; callers in this class check isEmpty
     * beforehand.
     */
    protected float getMax(List<Float> numberList) {
        float max = numberList.get(0);
        
        for (int i = 1; i < numberList.size(); i++) {
            if (numberList.get(i) > max) {
                max = numberList.get(i);
            }
        }
        
        return max;
    }
    
    /**
     * Same scan as getMax for the smallest value, with the same non-empty precondition.
     */
    protected float getMin(List<Float> numberList) {
        float min = numberList.get(0);
        
        for (int i = 1; i < numberList.size(); i++) {
            if (numberList.get(i) < min) {
                min = numberList.get(i);
            }
        }
        
        return min;
    }
    
    /**
     * Builds magnitude (unit), or magnitude : value (unit) when xValue is given. It uses localized
     * names when the magnitude is known and the raw names otherwise.
     */
    protected String getAxisLabel(String axis, Chart chart, String xValue) {
        String unitLabel = chart.getUnit(axis);
        String unitMagnitude = chart.getMagnitude(axis);
        
        JsonObject m = this.getMagnitude(unitMagnitude);
        
        if (m != null) {
            unitLabel = this.getNLSUnit(m, unitLabel);
            unitMagnitude= this.connector.getNLSMagnitude("emxAnalysisConnector.Magnitude." + unitMagnitude);
        }
        
        return (xValue != null ? unitMagnitude + " : " + xValue + " (" + unitLabel + ")" : unitMagnitude + " (" + unitLabel + ")");
        
    }
    
    /**
     * Linear search by Name; returns null when the array is absent or no entry matches.
     */
    protected JsonObject getMagnitude(String m) {
        if (magnitudes != null) {
            for (Iterator<JsonValue> iter1 = magnitudes.iterator(); iter1.hasNext(); ) {
                JsonObject mag = (JsonObject) iter1.next();
                if (mag.getString("Name").equals(m)) {
                    return mag;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Finds the unit entry by Name in the magnitude's Units array; returns null when the magnitude
     * is null or no unit matches.
     */
    protected JsonObject getUnit(JsonObject mag, String u) {
        if (mag != null) {
            // An empty unit name falls back to the magnitude's MKS unit, as in getNLSUnit.
            if (u.isEmpty()) {
                u = mag.getString("MKSUnit");
            }

            for (Iterator<JsonValue> iter2 = mag.getJsonArray("Units").iterator(); iter2.hasNext(); ) {
                JsonObject unit = (JsonObject) iter2.next();
                if (unit.getString("Name").equals(u)) {
                    return unit;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the unit's NLSName, or the unit name itself when no entry matches; an empty name is
     * first replaced by the MKS unit.
     */
    protected String getNLSUnit(JsonObject mag, String uName) {
        if (uName.isEmpty()) {
            uName = mag.getString("MKSUnit");
        }
        
        if (mag != null) {
            for (Iterator<JsonValue> iter2 = mag.getJsonArray("Units").iterator(); iter2.hasNext(); ) {
                JsonObject unit = (JsonObject) iter2.next();
                if (unit.getString("Name").equals(uName)) {
                    return unit.getString("NLSName");
                }
            }
        }
        
        return uName;
    }
    
    /**
     * Values are stored in the magnitude's MKS unit and converted only when the displayed unit
     * differs. An unknown magnitude or a missing variable returns the stored values as they are.
     */
    protected List<Float> getValuesToDisplay(String variableId, String magnitudeId, String unitName) {
        List<Float> res = new ArrayList<Float>();
        List<Float> rawData = this.getVariableData(variableId);
        JsonObject m = this.getMagnitude(magnitudeId);
        
        if (m != null && !rawData.isEmpty()) {
            JsonObject mksunit = this.getUnit(m, m.getString("MKSUnit"));
            JsonObject displayedunit = this.getUnit(m, unitName);
            
            // An empty unit name resolves to the MKS unit in getUnit, so it needs no conversion.
            if (!mksunit.getString("Name").equals(displayedunit.getString("Name"))) {
                
                res.addAll(this.convert(rawData, mksunit, displayedunit));
                
            } else {
                res.addAll(rawData);
            }
        } else {
            res.addAll(rawData);
        }
        
        return res;
    }
    
    /**
     * Single-value form of getValuesToDisplay, used for the fixed time of column charts; a null
     * input or an unknown magnitude returns the input unchanged.
     */
    protected Float getValueToDisplay(Float rawData, String magnitudeId, String unitName) {
        Float res = rawData;
        List<Float> list = new ArrayList<Float>();
        list.add(rawData);
        
        JsonObject m = this.getMagnitude(magnitudeId);
        
        if (m != null && rawData != null) {
            JsonObject mksunit = this.getUnit(m, m.getString("MKSUnit"));
            JsonObject displayedunit = this.getUnit(m, unitName);
            
            if (!mksunit.getString("Name").equals(displayedunit.getString("Name"))) {
                res = this.convert(list, mksunit, displayedunit).get(0);
            }
        }
        
        return res;
    }
    
    protected List<Float> convert(List<Float> data, JsonObject u1, JsonObject u2) {
        List<Float> res = new ArrayList<Float>();
        Float tmp = null;
        
        // Example: u1 with value 1 and offset 0 and u2 with value 1000 and offset 0 turn 2500 into
        // 2500 / 1000 = 2.5. Missing data or units give an empty list.
        if (data != null && u1 != null && u2 != null) {
            // base = parseFloat(u1.value) * (x[i] - parseFloat(u1.offset))
            // u2 = (base / parseFloat(u2.value)) + parseFloat(u2.offset)
            for (int i = 0; i < data.size(); i++) {
                // Factors and offsets are stored as strings and parsed again for each value.
                tmp = Float.parseFloat(u1.getString("value")) * (data.get(i) - Float.parseFloat(u1.getString("offset")));
                res.add((tmp / Float.parseFloat(u2.getString("value")) + Float.parseFloat(u2.getString("offset"))));
            }
        }
        
        return res;
    }
    
    /**
     * Picks a printf pattern from the range: two decimals under 1, one under 20, and none
     * otherwise. Scientific form is used when min prints with an exponent, which Float.toString
     * does for magnitudes below 0.001 or at 10 million and above; for example, 5.0E-4 gives %4.1e.
     */
    protected String getFormat(Float rawMin, Float rawMax) {
        int differenceLenght = 0;
        
        if (rawMax - rawMin < 1) {
            differenceLenght = 2;
        } else if (rawMax - rawMin < 20) {
            differenceLenght = 1;
        }
        
        String min = rawMin + ""; //cast to string
        
        String dataFormat = "";
        
        if (min.contains("e") || min.contains("E")) {
            dataFormat = "%4.1e";
        } else {
            dataFormat = "%." + differenceLenght + "f";
        }
        
        return dataFormat;
    }
    
    /**
     * Same rule applied to a single value, the fixed or last time; for 12.0 it gives %.1f, which
     * prints 12.0.
     */
    protected String getFormat(double value) {
        int differenceLenght = 0;
        
        if (value < 1) {
            differenceLenght = 2;
        } else if (value < 20) {
            differenceLenght = 1;
        }
        
        String min = value + ""; //cast to string
        
        String dataFormat = "";
        
        if (min.contains("e") || min.contains("E")) {
            dataFormat = "%4.1e";
        } else {
            dataFormat = "%." + differenceLenght + "f";
        }
        
        return dataFormat;
    }
}
