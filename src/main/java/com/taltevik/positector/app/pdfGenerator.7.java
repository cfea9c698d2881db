package com.taltevik.positector.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.data.xy.DefaultTableXYDataset;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

/**
 * Lays out report content at the x/y cursor and draws charts straight onto the writer's direct
 * content.
 */
public class pdfGenerator {

	/**
	 * x and y are the drawing cursor, and y grows downward from the page top.
	 */
	int pageWidth,pageLeft,pageRight,x,y,padding,fontSize;
	float pageHeight;
	HashMap<String, Integer> columnDict;
	Context context;
	private PdfWriter writer;


	//get height for batch readings
	public int batchReadingsHeight(reading reading, String reportType){
		int height = fontSize;

		if(reportType.equals("ata")){
			height+=fontSize;
			if(getBooleanConfig("ataLayers")){
				int[] attr = intArrayFromString(reading.attr);
				// Passing false only measures the wrapped note; batchReadingsNote draws the same
				// text with true.
				int noteHeight = printString(reading.note_text, pageRight-columnDict.get("ataNoteColumn6"), pageRight, false);
				// One row per glue layer plus the glue-top and substrate rows, matching what
				// batchReadingsNote prints.
				int ataHeight = fontSize * (attr[0]+2);
				height+=Math.max(ataHeight,noteHeight);
			} else {
				height+=printString(reading.note_text, pageRight-columnDict.get("noteColumn1"), pageRight, false);
			}
		} else {
			if (getBooleanConfig(reportType+"Notes") && reading.note_text!=null&&!reading.note_text.equals("")) {
				height+=printString(reading.note_text, pageRight-columnDict.get("noteColumn1"), pageRight, false);
			}
		}

		// picture, rpic1 and rpic2 must be non-null, since equals is called on each.
		if (getBooleanConfig(reportType+"Pictures") && !(reading.picture.equals("")&&reading.rpic1.equals("")&&reading.rpic2.equals(""))) {
			height+=readingPicture(reading, false);
		}

		if (getBooleanConfig("calSetting")) {
			int calOffset = printStringRight(reading.cal_adjustment.replace("|","\n"), pageRight - columnDict.get("6000Column4"), pageRight, false);
			height += calOffset - fontSize;
		}

		return height;
	}

	//print note for batch reading
	public void batchReadingsNote(reading reading, String reportType, String prefStub){
		if(reportType.equals("ata") && getBooleanConfig("ataLayers")){
			int noteBottom = y;//record top of note, so the note can start level with the layers
			String[] glueLabels = {"B","C","D","E","F","Y"};

			int[] attr = intArrayFromString(reading.attr);
			// attr[0] is the layer count and values follow in pairs, with the glue-top pair last.
			// With 2 layers valIndex is 8, so rows print pairs (7,8), (5,6), (3,4) and then the
			// substrate pair (1,2). attr needs at least 5+2*attr[0] entries.
			int valIndex = 4 + 2*attr[0];

			//glue top
			x = pageLeft+columnDict.get("ataNoteColumn1");
			printStringWidthLeftAlign(context.getString(R.string.glue)+" Y:",columnDict.get("ataNoteColumn2"));
			printStringWidthLeftAlign(""+attr[valIndex-1],columnDict.get("ataNoteColumn3"));
			printStringWidthLeftAlign("Y/Z "+context.getString(R.string.interfaceATA)+":",columnDict.get("ataNoteColumn4"));
			printStringWidthLeftAlign(""+attr[valIndex],columnDict.get("ataNoteColumn5"));
			resetStringWidth();
			valIndex-=2;
			//iterate through glue layers
			for(int i=0;i<attr[0];i++){
				x = pageLeft+columnDict.get("ataNoteColumn1");
				// glueLabels has six entries, so at most 6 layers can be labelled.
				printStringWidthLeftAlign(context.getString(R.string.layer)+" "+(attr[0]-i)+": "+glueLabels[attr[0]-i-1],columnDict.get("ataNoteColumn2"));
				printStringWidthLeftAlign(""+attr[valIndex-1],columnDict.get("ataNoteColumn3"));
				if(i==0){
					printStringWidthLeftAlign(glueLabels[attr[0]-i-1]+"/Y "+context.getString(R.string.interfaceATA)+":",columnDict.get("ataNoteColumn4"));
				} else {
					printStringWidthLeftAlign(glueLabels[attr[0]-i-1]+"/"+glueLabels[attr[0]-i]+" "+context.getString(R.string.interfaceATA)+":",columnDict.get("ataNoteColumn4"));
				}
				printStringWidthLeftAlign(""+attr[valIndex],columnDict.get("ataNoteColumn5"));
				resetStringWidth();
				valIndex-=2;
			}
			//substrate bottom
			x = pageLeft+columnDict.get("ataNoteColumn1");
			printStringWidthLeftAlign(context.getString(R.string.substrate)+": A",columnDict.get("ataNoteColumn2"));
			printStringWidthLeftAlign(""+attr[valIndex-1],columnDict.get("ataNoteColumn3"));
			printStringWidthLeftAlign("A/B "+context.getString(R.string.interfaceATA)+":",columnDict.get("ataNoteColumn4"));
			printStringWidthLeftAlign(""+attr[valIndex],columnDict.get("ataNoteColumn5"));
			resetStringWidth();

			//print note to the right
			int ataBottom = y;
			if (getBooleanConfig(prefStub+"Notes") && reading.note_text!=null&&!reading.note_text.equals("")) {
				y = noteBottom;//reset to top
				printStringRight(reading.note_text,pageRight-columnDict.get("ataNoteColumn6"), pageRight, true);
				// The note starts level with the layer rows, and y then moves past whichever of
				// the two ends lower, so the next row clears both.
				y = Math.max(y,ataBottom);
			}
		} else {
			if (getBooleanConfig(prefStub+"Notes") && reading.note_text!=null&&!reading.note_text.equals("")) {
				printStringRight(reading.note_text,pageRight-columnDict.get("noteColumn1"), pageRight, true);
			}
		}

		// Pictures are placed in the note column; x is restored to pageLeft afterwards for the
		// next row.
		x = pageRight-columnDict.get("noteColumn1");
		if (getBooleanConfig(prefStub+"Pictures") && !(reading.picture.equals("")&&reading.rpic1.equals("")&&reading.rpic2.equals(""))) {
			readingPicture(reading, true);
		}
		x = pageLeft;
	}

	//generate a chart with 3 series
	public void batchChartGen3Lines(String chartName, String metric, int meas1Offset, String meas1, int meas2Offset, String meas2, int meas3Offset, String meas3, int readingsPerCycle, List<reading> readings) throws IOException {

		// A chart is drawn only for two or more readings.
		if(readings.size()>1) {

			newPageCheck();

			XYSeries series1;
			XYSeries series2;
			XYSeries series3;
			float minValue;
			float maxValue;

			series1 = new XYSeries(meas1);
			series2 = new XYSeries(meas2);
			series3 = new XYSeries(meas3);
			String units = readings.get(0).units();
			// The range is seeded from the first reading, so it always includes that value, even
			// when the value is ignored.
			minValue = Float.valueOf(readings.get(0).value);
			maxValue = Float.valueOf(readings.get(0).value);
			for(int i=0;i<readings.size();i++){
				// The ignored flag is read from the first reading of the cycle, so one ignored
				// flag drops the whole cycle from every series. With 3 readings per cycle, i=4 is
				// cycle 2 and checks reading 3.
				if((i%readingsPerCycle)==meas1Offset&&!Boolean.valueOf(readings.get(i-meas1Offset).ignored)){
					float newVal = Float.valueOf(readings.get(i).value);
					if(newVal<minValue)minValue = newVal;
					if(newVal>maxValue)maxValue = newVal;
					series1.add((i/readingsPerCycle)+1,newVal);
				}
				if((i%readingsPerCycle)==meas2Offset&&!Boolean.valueOf(readings.get(i-meas2Offset).ignored)){
					float newVal = Float.valueOf(readings.get(i).value);
					if(newVal<minValue)minValue = newVal;
					if(newVal>maxValue)maxValue = newVal;
					series2.add((i/readingsPerCycle)+1,newVal);
				}
				if((i%readingsPerCycle)==meas3Offset&&!Boolean.valueOf(readings.get(i-meas3Offset).ignored)){
					float newVal = Float.valueOf(readings.get(i).value);
					if(newVal<minValue)minValue = newVal;
					if(newVal>maxValue)maxValue = newVal;
					series3.add((i/readingsPerCycle)+1,newVal);
				}
			}

			XYSeriesCollection xyDataset = new XYSeriesCollection();
			xyDataset.addSeries(series1);
			xyDataset.addSeries(series2);
			xyDataset.addSeries(series3);
			String rangeAxisLabel = (metric + " (" + units + ")");
			AFreeChart aFreeChart = ChartFactory.createXYLineChart(chartName, context.getString(R.string.readingNumber), rangeAxisLabel, xyDataset, PlotOrientation.VERTICAL, true, true, false);
			//set x axis to int scale
			ValueAxis xAxis = aFreeChart.getXYPlot().getDomainAxis();
			xAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

			ValueAxis yAxis = aFreeChart.getXYPlot().getRangeAxis();

			//set minimum range
			float buffer = (maxValue-minValue+1)*.1f;
			yAxis.setRange(minValue-buffer,maxValue+buffer);

			aFreeChart.getLegend().setPosition(RectangleEdge.RIGHT);
			aFreeChart.setBackgroundPaintType(new SolidColor(Color.WHITE));
			aFreeChart.getXYPlot().getRenderer().setSeriesPaintType(0, new SolidColor(Color.BLUE));
			aFreeChart.getXYPlot().getRenderer().setSeriesPaintType(1, new SolidColor(Color.GREEN));
			aFreeChart.getXYPlot().getRenderer().setSeriesPaintType(2, new SolidColor(Color.RED));

			float chartRatio = 7.2f;
			// With chartSize 50 the chart is 360 px high and spans the full page width.
			int pxHeight = (int) (chartRatio * getIntConfig("chartSize"));
			Bitmap bitmap = Bitmap.createBitmap(pageWidth, pxHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			RectShape rectShape = new RectShape();
			rectShape.setRect(0.0f, 0.0f, pageWidth, pxHeight);
			aFreeChart.draw(canvas, rectShape);

			//ensure we won't go off the page
			spaceNeeded(pxHeight + padding);

			//Write image to PDF file
			try {
				y += padding;
				// Every chart writes to the same file, and it is read back into the Image before
				// the next chart overwrites it.
				String name = context.getExternalFilesDir(null) + "/temp.png";
				System.out.println("IMAGE:" + name);
				FileOutputStream fos = new FileOutputStream(name);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				Image image = Image.getInstance(name);
				image.scaleAbsolute(pageWidth, pxHeight);
				image.setCompressionLevel(9);
				// PDF positions count up from the page bottom, while y counts down from the top,
				// so the image's lower edge is pageHeight - y - pxHeight.
				image.setAbsolutePosition(pageLeft, pageHeight - y - pxHeight);//fit on current page
				writer.getDirectContent().addImage(image);
				y += pxHeight + padding;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//generate chart with layered values
	public void batchChartGenLayers(String chartName, String metric, int layer3Offset, int layer2Offset, int layer1Offset, String message, int readingsPerCycle, List<reading> readings) throws IOException {

		if(readings.size()>1) {
			xmlParser parser = new xmlParser(message);

			newPageCheck();

			XYSeries series3;
			XYSeries series2;
			XYSeries series1;
			float minValue;
			float maxValue;

			// Series must not allow duplicate x values, because DefaultTableXYDataset rejects
			// series that do.
			series3 = new XYSeries(parser.getString("Layer3Name") + "\n+" + parser.getString("Layer2Name") + "\n+" + parser.getString("Layer1Name"),true,false);
			series2 = new XYSeries(parser.getString("Layer2Name") + "\n+" + parser.getString("Layer1Name"),true,false);
			series1 = new XYSeries(parser.getString("Layer1Name"),true,false);
			String units = readings.get(0).units();
			minValue = 0;
			maxValue = Float.valueOf(readings.get(0).value);
			//running total used only for the axis range
			int sum = 0;
			for(int i=0;i<readings.size();i++){
				// A third layer exists only when a cycle holds more than two readings.
				if(readingsPerCycle>2&&(i%readingsPerCycle)==layer3Offset&&!Boolean.valueOf(readings.get(i-layer3Offset).ignored)){
					// The layer readings of a cycle are taken as consecutive, so each series point
					// is cumulative: layer 3 plus the two readings before it.
					float layerSum = Float.valueOf(readings.get(i).value) + Float.valueOf(readings.get(i-1).value) + Float.valueOf(readings.get(i-2).value);
					sum += layerSum;
					series3.add((i/readingsPerCycle)+1,layerSum);
				}
				if((i%readingsPerCycle)==layer2Offset&&!Boolean.valueOf(readings.get(i-layer2Offset).ignored)){
					float layerSum = Float.valueOf(readings.get(i).value) + Float.valueOf(readings.get(i-1).value);
					sum += layerSum;
					series2.add((i/readingsPerCycle)+1,layerSum);
				}
				if((i%readingsPerCycle)==layer1Offset&&!Boolean.valueOf(readings.get(i-layer1Offset).ignored)){
					float layerSum = Float.valueOf(readings.get(i).value);
					// The total restarts at the layer-1 reading so it does not carry over between
					// cycles.
					sum = 0;
					sum += layerSum;
					series1.add((i/readingsPerCycle)+1,layerSum);
				}
				if(sum<minValue)minValue = sum;
				if(sum>maxValue)maxValue = sum;
			}

			DefaultTableXYDataset xyDataset = new DefaultTableXYDataset();
			//if there are only 2 layers, we only need 2 series
			if(readingsPerCycle>2)
				xyDataset.addSeries(series3);
			xyDataset.addSeries(series2);
			xyDataset.addSeries(series1);
			String rangeAxisLabel = (metric+ " (" + units + ")" );
			AFreeChart aFreeChart = ChartFactory.createXYLineChart(chartName,context.getString(R.string.readingNumber),rangeAxisLabel,xyDataset,PlotOrientation.VERTICAL,true,true,false);
			//set x axis to int scale
			ValueAxis xAxis = aFreeChart.getXYPlot().getDomainAxis();
			xAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

			ValueAxis yAxis = aFreeChart.getXYPlot().getRangeAxis();

			//set minimum range
			float buffer = (maxValue-minValue+1)*.1f;
			// Stacked layer totals are plotted from zero, so only the top gets the buffer.
			yAxis.setRange(0,maxValue+buffer);

			aFreeChart.getLegend().setPosition(RectangleEdge.RIGHT);
			aFreeChart.setBackgroundPaintType(new SolidColor(Color.WHITE));

			float chartRatio = 7.2f;
			int pxHeight = (int) (chartRatio * getIntConfig("chartSize"));
			Bitmap bitmap = Bitmap.createBitmap(pageWidth, pxHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			RectShape rectShape = new RectShape();
			rectShape.setRect(0.0f, 0.0f, pageWidth, pxHeight);
			aFreeChart.draw(canvas, rectShape);

			//ensure we won't go off the page
			spaceNeeded(pxHeight + padding);

			//Write image to PDF file
			try {
				y += padding;
				String name = context.getExternalFilesDir(null) + "/temp.png";
				System.out.println("IMAGE:" + name);
				FileOutputStream fos = new FileOutputStream(name);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				Image image = Image.getInstance(name);
				image.scaleAbsolute(pageWidth, pxHeight);
				image.setCompressionLevel(9);
				image.setAbsolutePosition(pageLeft, pageHeight - y - pxHeight);//fit on current page
				writer.getDirectContent().addImage(image);
				y += pxHeight + padding;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
