package com.taltevik.positector.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.PlotOrientation;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleEdge;

public class pdfGenerator {
	Context context;
	Database database;
	HashMap<String, Integer> columnDict;
	private PdfWriter writer;
	
	int x,y,pageLeft,pageRight,pageWidth;
	float pageHeight;
	int fontSize;
	int fontSizeSections;
	int padding;
	boolean batchNamed = false;
    
	public void batchChartComparison(String chartTitle, List<batch> uidList, String _axisTitle, int valueNo, String reportType) throws IOException{
		if(getBooleanConfig("jobCompareChart")){
			List<String> _uidList = new ArrayList<String>();
			List<String> _uids = new ArrayList<String>();
			for(int i=0; i<uidList.size(); i++){
				if(probe.reportType(uidList.get(i).probe_type, uidList.get(i).vpr, uidList.get(i).batch_defn).equals(reportType)){
					_uidList.add(uidList.get(i).batch_uid);
					_uids.add(uidList.get(i).batch_name);
				}
			}
			// A comparison is drawn only when at least two batches match the report type.
			if(_uidList.size()>1){
				this.newPageCheck();
				XYSeriesCollection collection = new XYSeriesCollection();
				String axisTitle = _axisTitle;
				boolean firstRun = true;
				float minValue = 0;
				float maxValue = 0;
				for (int i=0; i<_uidList.size(); i++){
					List<reading> readings = database.getReadings(_uidList.get(i));
					// A batch needs more than one reading to get a series.
					if(readings.size()>1){
						final XYSeries series = new XYSeries(_uids.get(i));
						float value = Float.valueOf(readings.get(0).valueNoLocale());
						// The axis-unit suffix and the min/max seed come from the first batch that
						// yields a series. If no batch has more than one reading, firstRun stays
						// true and the method returns before drawing.
						if(firstRun){
							axisTitle+=" ("+readings.get(0).units()+")";
							minValue = value;
							maxValue = value;
							firstRun = false;
						}
						for(int r=0; r<readings.size(); r++){
							if(readings.get(r).value_no==valueNo && !Boolean.valueOf(readings.get(r).ignored)){
								value = Float.valueOf(readings.get(r).valueNoLocale());
								if(value<minValue){
									minValue = value;
								}
								if(value>maxValue){
									maxValue = value;
								}
								// The x value is the reading's position in the whole batch.
								// Readings that are skipped for another value_no or for being
								// ignored leave gaps in the numbering.
								series.add(r+1, value);
							}
						}
						for (int s=0; s<collection.getSeriesCount();s++) {
							// A batch name that matches an earlier series gets its timestamp
							// appended, so legend entries with the same name can be told apart.
							if(collection.getSeries(s).getKey().equals(series.getKey())){
								series.setKey(series.getKey()+" ("+database.getBatchSmall(_uidList.get(i)).timestamp+")");
							}
						}
						collection.addSeries(series);
					}
				}
				//if no series produced, stop
				if(firstRun){
					return;
				}
				AFreeChart chart = ChartFactory.createXYLineChart(
						chartTitle,
						context.getString(R.string.readingNumber),
						axisTitle,
						collection,
						PlotOrientation.VERTICAL,
						true,
						true,
						false
					);
				// The margin is a tenth of the value span plus one, so it stays above zero when
				// every value is equal. For min 10 and max 50 it is 4.1, giving an axis of 5.9 to
				// 54.1. For min = max = 20 it is 0.1, giving 19.9 to 20.1. This local padding
				// hides the field of the same name.
				float padding = ((maxValue-minValue)+1)*0.1f;
				chart.getXYPlot().getRangeAxis().setRange(minValue-padding, maxValue+padding);
				chart.getXYPlot().getDomainAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
				chart.getLegend().setPosition(RectangleEdge.RIGHT);
				chart.setBackgroundPaintType(new SolidColor(Color.WHITE));
				for (int s=0; s<collection.getSeriesCount();s++) {
				}
				// For example, a chartSize of 50 gives a bitmap 360 px high. The width always
				// equals pageWidth.
				int height = (int) (getIntConfig("chartSize")*7.2f);
				int width = pageWidth;
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmap);
				RectShape r = new RectShape();
				r.setRect(0, 0, width, height);
				chart.draw(canvas, r);
				
				//start drawing
				this.spaceNeeded(this.padding+height);
				try{
					this.y+=this.padding;
					Image image;
					// Every chart reuses the same temp file, and each call overwrites it.
					String imageName = context.getExternalFilesDir(null) + "/temp.png";
					System.out.println("IMAGE:"+imageName);
					FileOutputStream fos = new FileOutputStream(imageName);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
					image = Image.getInstance(imageName);
					// The width stays at the PNG's pixel width and only the height is forced.
					image.scaleAbsolute(image.getWidth()*1, height);
					image.setCompressionLevel(9);
					// PDF coordinates start at the bottom-left, but y counts down from the top.
					// Subtracting y and height places the image's lower edge so its top sits at
					// the current line.
					image.setAbsolutePosition(this.pageLeft , this.pageHeight - this.y - height);
					writer.getDirectContent().addImage(image);
					this.y += height + this.padding;
				}catch(Exception e){
					e.printStackTrace();
				}
				//end drawing
			}
		}
	}
	
	//print name once for joined batch
	public String batchName(String batchName){
		if(batchNamed == false){
			// The flag is never cleared here. Only the first call on this generator returns the
			// name, and every later call returns an empty string.
			batchNamed = true;
			return batchName;
		}else{
			return("");
		}
	}
	
	public void jobStatistics3(String reportTitle, List<batch> uidList){
		this.newPageCheck();
		spaceNeeded(fontSizeSections+(fontSize*2)+padding);
		this.printStringSectionTitle(reportTitle+" "+context.getString(R.string.statistics));
		this.printStringWidthRightAlign("", columnDict.get("statsColumn1"));
		this.printStringWidthRightAlign("", columnDict.get("statsColumn2"));
		// These headers line up with the count, mean, deviation, min and max columns filled in
		// jobStatisticsByType3.
		this.printStringWidthRightAlign("#",columnDict.get("statsColumn3"));
		this.printStringWidthRightAlign("x",columnDict.get("statsColumn4"));
		this.printStringWidthRightAlign("\u03c3",columnDict.get("statsColumn5"));
		this.printStringWidthRightAlign("\u2193",columnDict.get("statsColumn6"));
		this.printStringWidthRightAlign("\u2191",columnDict.get("statsColumn7"));
		this.resetStringWidth();
		this.y+=padding;
		
		LinkedHashMap<String, ArrayList<reading>> dict = new LinkedHashMap<String, ArrayList<reading>>();
		for(batch batch : uidList){
			String[] labels = batch.batchLabels();
			List<reading> readings = database.getReadings(batch.batch_uid);
			for(reading reading : readings){
				// labels is indexed by value_no, so every reading's value_no must be within it.
				// The key joins label and units, so the same label with different units gets its
				// own row. Insertion order keeps rows in first-seen order.
				if(!reading.units().equals("") && !labels[reading.value_no].equals("") && !labels[reading.value_no].equals("Duration")){
					String key = labels[reading.value_no]+" ("+reading.units()+")";
					if(!dict.containsKey(key)){
						dict.put(key, new ArrayList<reading>());
					}
					dict.get(key).add(reading);
				}
			}
		}
		for (Map.Entry<String, ArrayList<reading>> pair : dict.entrySet()) {
			ArrayList<reading> readings = pair.getValue();
			if(readings.size()>0){
				jobStatisticsByType3(pair.getKey(),readings);
			}
		}
	}
	
	public void jobChart3(String chartTitle, List<batch> uidList) throws IOException{
		if(getBooleanConfig("jobCharts") || getBooleanConfig("jobHist") || getBooleanConfig("jobCompareChart")){
			LinkedHashMap<String, ArrayList<reading>> dict = new LinkedHashMap<String, ArrayList<reading>>();
			for(batch batch : uidList){
				String[] labels = batch.batchLabels();
				List<reading> readings = database.getReadings(batch.batch_uid);
				for(reading reading : readings){
					// This is the same grouping as the statistics table, except that Duration
					// readings are kept here.
					if(!reading.units().equals("") && !labels[reading.value_no].equals("")){
						String key = labels[reading.value_no]+" ("+reading.units()+")";
						if(!dict.containsKey(key)){
							dict.put(key, new ArrayList<reading>());
						}
						dict.get(key).add(reading);
					}
				}
			}
			
			for (Map.Entry<String, ArrayList<reading>> pair : dict.entrySet()) {
				ArrayList<reading> readings = pair.getValue();
				if(readings.size()>0){
					// The label is the key text before the first "(". For example, "Thickness
					// (µm)" becomes "Thickness " with its trailing space.
					batchChartGen(chartTitle, pair.getKey().split("\\(")[0], 0, 1, readings, getBooleanConfig("jobCharts"), getBooleanConfig("jobHist"));
				}
			}
			
			if(getBooleanConfig("jobCompareChart")){
				//remove AT-A batches from the comparison list
				for(int i=uidList.size()-1; i>-1; i--){
					if(uidList.get(i).probe_type.equals("ata")){
						uidList.remove(i);
					}
				}
				batchChartComparison(chartTitle, uidList, "PosiTector 6000 "+context.getString(R.string.thickness), 0, "6000");
				batchChartComparison(chartTitle, uidList, "PosiTector UTG "+context.getString(R.string.thickness), 0, "utg");
				batchChartComparison(chartTitle, uidList, "PosiTector SPG "+context.getString(R.string.surfaceProfile), 0, "spg");
				batchChartComparison(chartTitle, uidList, "PosiTector RTR "+context.getString(R.string.surfaceProfile), 0, "rtr");
			}
		}
	}
	
	public void jobStatisticsByType3(String type, List<reading> readings){
		int prevYBatch = this.y;
		stats s = new stats();
		for(reading reading:readings){
			s.addReading(reading);
		}
		this.spaceNeeded(this.fontSize);
		// Indent only the label column, then restore x so the other columns stay aligned with the
		// header.
		this.x+=fontSize;
		this.printStringWidthLeftAlign(type,columnDict.get("statsColumn1"));
		this.x-=fontSize;
		this.printStringWidthRightAlign("", columnDict.get("statsColumn2"));
		this.printStringWidthRightAlign(""+s.getCount(),columnDict.get("statsColumn3"));
		this.printStringWidthRightAlign(s.getMean(),columnDict.get("statsColumn4"));
		this.printStringWidthRightAlign(s.getStdev(),columnDict.get("statsColumn5"));
		this.printStringWidthRightAlign(s.getMin(),columnDict.get("statsColumn6"));
		this.printStringWidthRightAlign(s.getMax(),columnDict.get("statsColumn7"));
		this.resetStringWidth();
		// Padding is added only if printing actually moved y.
		if(this.y!=prevYBatch){
			this.y+=this.padding;
		}
	}
	
	/**
	 * This collects the readings of every batch whose report type matches, in list order.
	 */
	public List<reading> jobBatchTypeFilter(List<batch> uidList, String reportType){
		List<String> _uidList = new ArrayList<String>();
		for(int i=0; i<uidList.size(); i++){
			if(probe.reportType(uidList.get(i).probe_type, uidList.get(i).vpr, uidList.get(i).batch_defn).equals(reportType)){
				_uidList.add(uidList.get(i).batch_uid);
			}
		}
		List<reading> readings = new ArrayList<reading>();
		for(int i=0; i<_uidList.size(); i++){
			readings.addAll(database.getReadings(_uidList.get(i)));
		}
		return readings;
	}
	
	public void batchInfo(batch batch){
		// The config key is the probe preference prefix plus "Info".
		if(getBooleanConfig(probe.prefType(batch.probe_type, batch.vpr)+"Info")){
			this.newPageCheck();
			this.spaceNeeded(this.fontSizeSections+(this.fontSize*5)+this.padding);
			this.printStringSectionTitle(batchName(batch.batch_name));
			this.printStringWidthRightAlign(context.getString(R.string.created)+":", columnDict.get("infoColumn1"));
			this.horizontalGap();
			this.printStringWidthLeftAlign(timeStamp(batch.timestamp), columnDict.get("infoColumn2"));
			this.resetStringWidth();
			if(probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("ata")){
				this.printStringWidthRightAlign("PosiTest AT-A S/N:", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(""+batch.gagesn, columnDict.get("infoColumn2"));
				this.resetStringWidth();
			}else{
				if(!batch.gage_type.equals("CMMIS")){
					if(batch.gage_type.equals("WiEx")){
						this.printStringWidthRightAlign("PosiTector SmartLink S/N:", columnDict.get("infoColumn1"));
					}else{
						this.printStringWidthRightAlign("PosiTector Body S/N:", columnDict.get("infoColumn1"));
					}
					this.horizontalGap();
					this.printStringWidthLeftAlign(""+batch.gagesn, columnDict.get("infoColumn2"));
					this.resetStringWidth();
				}
				if(probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("6000") || probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("duplex")){
					this.printStringWidthRightAlign(context.getString(R.string.probeType)+":", columnDict.get("infoColumn1"));
					this.horizontalGap();
					this.printStringWidthLeftAlign("PosiTector 6000 "+batch.probe_type, columnDict.get("infoColumn2"));
					this.resetStringWidth();
				}else{
					this.printStringWidthRightAlign(context.getString(R.string.probeType)+":", columnDict.get("infoColumn1"));
					this.horizontalGap();
					this.printStringWidthLeftAlign("PosiTector "+batch.probe_type, columnDict.get("infoColumn2"));
					this.resetStringWidth();
				}
				this.printStringWidthRightAlign(context.getString(R.string.probe)+" S/N:", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(""+batch.probe_sn, columnDict.get("infoColumn2"));
				this.resetStringWidth();
			}
			// A name made only of spaces counts as no calibration.
			if(batch.cal_name!=null && !batch.cal_name.replace(" ", "").equals("")){
				this.printStringWidthRightAlign("CAL:", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(""+batch.cal_name, columnDict.get("infoColumn2"));
				this.resetStringWidth();
			}
			if(batch.probe_type.equals("DPM-IR")){
				this.y+=this.padding;
				this.printStringWidthRightAlign(context.getString(R.string.emissivity)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(batch.emissivityDPMIR(), columnDict.get("infoColumn2"));
				this.resetStringWidth();
			}
			if(probe.reportType(batch.probe_type, batch.vpr, batch.batch_defn).equals("rtr3d")){
				xmlParser xmlBatch = new xmlParser(batch.batch_defn);
				y+=padding;
				// This reserves room for the rtr3d block of five lines plus padding.
				spaceNeeded((fontSize*5)+padding);
				try{
					this.printStringWidthRightAlign(context.getString(R.string.tapeGrade)+":", columnDict.get("infoColumn1"));
					this.horizontalGap();
					// The tape grade is the first linearized reading's attr up to the first "/".
					// Any failure is only printed and leaves the value blank, while the layout
					// continues.
					this.printStringWidthLeftAlign(((reading)database.getRTRFirstReadingLinearize(batch.batch_uid).get(0)).attr.split("/")[0], columnDict.get("infoColumn2"));
				}catch(Exception e){
					e.printStackTrace();
				}
				this.resetStringWidth();
				this.printStringWidthRightAlign(context.getString(R.string.orientation)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign(xmlBatch.getString("orientation"), columnDict.get("infoColumn2"));
				this.resetStringWidth();
				this.printStringWidthRightAlign(context.getString(R.string.shortFilter)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				// Values under 0.000001 print as none. Otherwise the value is divided by 1000 and
				// shown in mm. stripTrailingZeros drops a trailing ".0" and toPlainString avoids
				// exponent form: 10000 becomes 10.0, then 1E+1, and prints "10 mm". 2500 prints
				// "2.5 mm".
				this.printStringWidthLeftAlign((xmlBatch.getFloat("s_cutoff")<0.000001?context.getString(R.string.none):new BigDecimal(""+(xmlBatch.getFloat("s_cutoff")/1000.0f)).stripTrailingZeros().toPlainString()+" mm"), columnDict.get("infoColumn2"));
				this.resetStringWidth();
				this.printStringWidthRightAlign(context.getString(R.string.cutoffFilter)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				this.printStringWidthLeftAlign((xmlBatch.getFloat("l_cutoff")<0.000001?context.getString(R.string.none):new BigDecimal(""+(xmlBatch.getFloat("l_cutoff")/1000.0f)).stripTrailingZeros().toPlainString()+" mm"), columnDict.get("infoColumn2"));
				this.resetStringWidth();
				this.printStringWidthRightAlign(context.getString(R.string.discard)+":", columnDict.get("infoColumn1"));
				this.horizontalGap();
				// Discard is shown as the trimmed stored text, without unit conversion.
				this.printStringWidthLeftAlign((xmlBatch.getFloat("discard")<0.000001?context.getString(R.string.none):""+xmlBatch.getString("discard").trim()), columnDict.get("infoColumn2"));
				this.resetStringWidth();
				if(batch.valueOnRTR3D("Rpc")){
					this.printStringWidthRightAlign(context.getString(R.string.rpcBoundaryc1)+":", columnDict.get("infoColumn1"));
					this.horizontalGap();
					this.printStringWidthLeftAlign(xmlBatch.getString("c1").trim()+" µm", columnDict.get("infoColumn2"));
					this.resetStringWidth();
				}
			}
		}
	}
	
	public void batchNote(batch batch){
		if(getBooleanConfig(probe.prefType(batch.probe_type, batch.vpr)+"BNote")){
			// A null or empty note prints nothing.
			if(batch.note_text!=null && !batch.note_text.equals("")){
				this.newPageCheck();
				this.printString(batch.note_text, this.pageLeft, this.pageRight, true);
			}
		}
	}
	
	public void batchPicture(batch batch) throws IOException{
		if(getBooleanConfig(probe.prefType(batch.probe_type, batch.vpr)+"BPicture")){
			// picture must not be null; an empty string means no picture.
			if(!batch.picture.equals("")){
				this.newPageCheck();
				this.insertImage(batch.picture,batch.batch_uid+"_"+-1, false, true);
			}
		}
	}
}
