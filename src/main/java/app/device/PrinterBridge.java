/*
 * Exposes a POS printer to a WebView's JavaScript. The first printer is opened at construction and
 * reopened when a reconnect broadcast arrives. A job arrives in one of two ways: as calls that
 * stream text, style and bitmaps into the printer followed by beginPrint, or as a JSON message
 * whose "spos" entries print and printNoFeed turn into PrintElement objects and render one by one
 * through PrintModel. The printer's status and error reports reach printerCallback, which maps
 * them to negative error codes and forwards them through listener to the caller's PrintCallback.
 * remainingAttempts is reset at each job start and gates those reports, and paper feed by key is
 * switched off while a JSON job is built and back on once it ends or fails.
 */
package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.PrintCallback;
import config.ReadState;
import logging.Logger;
import model.PrintElement;
import model.PrintElements;
import printer.PosPrinter;
import printer.PosPrinter.PrintStyle;
import printer.PosPrinter.PrinterCallback;
import printer.PrintRequest;
import printer.PrinterState;
import beldelio.AssetUtils;
import beldelio.BitmapSaver;
import beldelio.ComService;

public class PrinterBridge {

	/**
	 * Caller's callback for the current job; beginPrint, print, printNoFeed and refreshCallBack
	 * each replace it, and while it is null every event from listener is dropped.
	 */
	private PrintCallback callback = null;
	
	/**
	 * Forwards job events to callback, logging each one; an event that arrives while callback is
	 * null is neither logged nor delivered.
	 */
	private PrintListener listener = new PrintListener(){
		@Override
		public void onFinish() {
			if(callback!=null){
				 Logger.info(getClass(), "printerListener.onFinish");
				 callback.onFinish();
			}
		}
		@Override
		public void onStart() {
			if(callback!=null){
				Logger.info(getClass(), "printerListener.onStart");
				callback.onStart();
			}
		}
		@Override
		public void onError(int errorCode, String msg) {
			if(callback!=null){
				Logger.info(getClass(), "printerListener.onError:"+errorCode+":"+msg);
				callback.onError(errorCode, msg);
			}
		}
		
	};
	
	private Context context;

	/**
	 * The static block replaces this first value, and each image element in PrintModel overwrites
	 * it again with the path of the bitmap it just saved.
	 */
	private static String imagePath = ReadState.rootPath
			+ "sign/sign" + "/bmp.bmp";

	static {
		imagePath = ReadState.rootPath
				+ "sign/sign" + "/jpg.bmp";
	}

	/**
	 * Index of the next bitmap to take from the array passed to print or printNoFeed; it advances
	 * once per image element that finds a bitmap and is reset to 0 after every JSON job, whether
	 * it succeeded or not.
	 */
	private int jpgIndex = 0;
	
	// 打印结束后额外走纸的行数
	private int bottomFeedLines = 0;
	// 打印机最大宽度
	private static int maxWidth = 384;

	private JSONObject spoJson = null;

	private String feedText = "";

	/**
	 * Stays null when no printer is found at construction; statusReceiver replaces it after a
	 * service reconnect.
	 */
	private PosPrinter printer = null;

	private int printerCount = 0;
	


	private interface PrintListener {

		void onFinish();

		void onStart();

		void onError(int errorCode, String msg);

	}

	/**
	 * Queries the number of attached printers. When there is at least one, it reads the horizontal
	 * pixel count for the log and opens printer 0. The reconnect receiver is registered even when
	 * no printer is found, so a later service restart can still open one.
	 */
	public PrinterBridge(Context context) {
		this.context = context;
		if (printer == null) {
			
			printerCount = PosPrinter.getPrinterStatus();
			
			if(printerCount>0){
				Logger.info(PrinterBridge.class, "打印机数量为:"+printerCount);
				PrintRequest pr= new PrintRequest();
				PosPrinter.sendRequest(0, pr);
				if (pr.xPixels != 0xFFFFF) {
					int x = pr.xPixels;
					Logger.info(PrinterBridge.class, "获取打印机X轴像素点长度为" + x);
				}
				printer =PosPrinter.openPrinter(0);
			}else{
				Logger.warn(PrinterBridge.class, "无打印机！请检查设备！");
			}
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
		// statusReceiver is a field initializer, so it is already set here even though it is
		// declared below the constructor; Java runs all field initializers before the constructor
		// body.
		context.registerReceiver(statusReceiver, intentFilter);
	}
	
	/**
	 * Rebuilds the printer handle after the underlying service restarts, using openDefault rather
	 * than openPrinter(0); when no printer is reported, the old handle is kept. The new handle
	 * gets printerCallback only when the next print, printNoFeed or beginPrint calls setCallback.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.warn(getClass(), "底层service出现异常，重新初始化打印机实例");
			int printCount = PosPrinter.getPrinterStatus();
			if (printCount > 0) {
				PrintRequest pr= new PrintRequest();
				PosPrinter.sendRequest(0, pr);
				if (pr.xPixels != 0xFFFFF) {
					int x = pr.xPixels;
					Logger.info(getClass(), "获取打印机X轴像素点长度为" + x);
				}
				printer =PosPrinter.openDefault();
			} 
		}
	};
	
	
	/**
	 * Reset to 1 at every job start. onError decrements it, so only the first error of a job is
	 * reported, and after that error status changes are ignored too until the next job.
	 */
	private int remainingAttempts = 1;
	
	PrinterCallback printerCallback=new PrinterCallback() {
		@Override
		public void onStatusChanged(PosPrinter p,int what, int extra) {
			// The decision uses the state queried from the field printer, not the what and extra
			// arguments, which are only logged.
			PrinterState printerState = new PrinterState();
			printer.queryState(printerState);
			int mode = printerState.status;
			Logger.info(getClass(), "打印onInfo返回 status = " + mode + " what = " + what +" extra = "+extra);
			
			if (remainingAttempts > 0) {
				switch (mode) {
				case 4: // 缺纸
					listener.onError(-40002, "打印机缺纸");
					break;
				case 5: // 过热
					listener.onError(-40003, "打印机过热");
					break;
				case 6: // 其他错误
					listener.onError(-40005, "其他错误");
					break;
				case 1: // 打印完成
					listener.onFinish();
					RefCounter.decrement();
					break;
				// Statuses other than the four above end the handler here, so they neither raise
				// an event nor switch paper feed back on.
				default:
					return;
				}
				
				// A finished or failed job gets key-driven paper feed back, after print and
				// printNoFeed turned it off while building the job.
				applyPaperFeed(true);
			}
			
		}
		@Override
		public void onResult(PosPrinter p,int what, int extra, int param, int value) {
		}
		@Override
		public void onError(PosPrinter p,int status, int extra) {
			Logger.info(getClass(), "打印onError返回 status = " + status +" extra = "+extra);
			if (remainingAttempts > 0) {
				// The error status numbers here differ from the state codes in onStatusChanged (1
				// overheat and 2 no paper here, against 5 and 4 there), yet both paths emit the
				// same -40003 and -40002 codes.
				switch (status) {
				case 1: // 过热
					listener.onError(-40003, "打印机过热");
					break;
				case 2: // 缺纸
					listener.onError(-40002, "打印机缺纸");
					break;
				default:
					listener.onError(-40005, "其他错误");
					break;
				}
				Logger.info(getClass(), "finishBroadcast---");
				Logger.info(getClass(), "unregister");
				RefCounter.decrement();
				applyPaperFeed(true);
				// Dropping the gate to 0 makes a second onError in the same job a no-op, so the
				// caller sees one error and RefCounter is decremented once on this path.
				remainingAttempts--;
			}
		}
	};
	
	/**
	 * Re-applies the current print style with key-step paper feed on (1) or off (0); the style
	 * setters below follow the same read, change, printStyled pattern.
	 */
	private void applyPaperFeed(boolean paperFeed){
		PrintStyle printStyle= printer.getPrintStyle();
		printStyle.setPrintStepByKeystroke(paperFeed?1:0);
		printer.printStyled(printStyle);
			
	}

	/**
	 * 设置打印机缺省参数
	 * 
	 * @param ps
	 *            printStyle对象
	 * 
	 */
	@JavascriptInterface
	public void setParameters(PrintStyle ps) {
		printer.printStyled(ps);
	}

	/**
	 * 获取打印机参数
	 * 
	 * @return PrintStyle对象
	 */
	@JavascriptInterface
	public PrintStyle getParameters() {
		return  printer.getPrintStyle();
	}


	/**
	 * 设置打印的灰度 请在打印指令之前设置
	 * 
	 * @param gray
	 *            灰度值
	 */
	@JavascriptInterface
	public void setPrintGray(int gray) {
		PrintStyle printStyle= printer.getPrintStyle();
		printStyle.setPrintGray(gray);
		printer.printStyled(printStyle);
	}
	
	/**
	 * 设置打印字号大小
	 * 
	 * @param size
	 */
	@JavascriptInterface
	public void setFontSize(int size) {
		PrintStyle printStyle= printer.getPrintStyle();
		printStyle.setFontSize(size);
		printer.printStyled(printStyle);
	}

	/**
	 * 打印步进
	 * 
	 * @param i
	 *            步进值
	 */
	@JavascriptInterface
	public void PrintStep(int i) {
		// Makes the same call as PrintStepI but discards the value returned by setMode.
		printer.setMode(i);
	}
	
	@JavascriptInterface
	public void addText(String text) {
		// The text is also appended to the shared print record, which beginPrint serializes and
		// cleanCache empties; printText below prints a line without recording it.
		printer.printRaw(text);
		ComService.getInstance().printRecord.text+=text;
	}
	
	@JavascriptInterface
	public void addBitMap(String imagePath) {
		printer.addBitmap(imagePath);
	}

	@JavascriptInterface
	public void setPrintFont(String typeface) {
		PrintStyle printStyle= printer.getPrintStyle();
		// The typeface name is taken as a file in the system font folder: "a.ttf" becomes
		// "/system/fonts/a.ttf".
		printStyle.setFontName("/system/fonts/"+typeface);
		printer.printStyled(printStyle);
	}
	
	@JavascriptInterface
	public void setPrintFontByAsserts(String typeface) throws IOException {
		// An IOException from the copy propagates before the style is touched, leaving the
		// previous font in place.
		AssetUtils.copyAsset(this.context, typeface, ReadState.dataPath+"fonts/",
				typeface);
		PrintStyle printStyle= printer.getPrintStyle();
		printStyle.setFontName(ReadState.fontPath+typeface);
		printer.printStyled(printStyle);
	}
	
	@JavascriptInterface
	public void setLineSpace(int space) {
		PrintStyle printStyle= printer.getPrintStyle();
		printStyle.setLineSpace(space);
		printer.printStyled(printStyle);
		}
	
	@JavascriptInterface
	public void printText(String text) {
		printer.printLine(text);
		}

	/**
	 * 查询打印机是否有纸
	 * 
	 * @return
	 */
	@JavascriptInterface
	public boolean queryIfHavePaper() {
		boolean pagerJudge = false;
		PrintRequest pr= new PrintRequest();
		PosPrinter.sendRequest(0, pr);
		// Uses the same request 0 as the constructor; a paperStatus of 0 or below counts as no
		// paper.
		if (pr.paperStatus > 0) {
			pagerJudge = true;
		}
		return pagerJudge;
	}

	/**
	 * 打印机打印
	 */
	@JavascriptInterface
	public void beginPrint(PrintCallback listener) {
		// Streaming jobs end here. The recorded text is saved first, then the error gate and
		// callback are reset, and onStart fires before the printer starts.
		ServiceManager2.getInstence().recordInfo(ComService.getInstance().printRecord.serialize());
		remainingAttempts=1;
		this.callback=listener;
		this.listener.onStart();
		printer.setCallback(printerCallback);
		printer.startPrint();
	}
	
	@JavascriptInterface
	public void refreshCallBack(PrintCallback listener){
		this.callback=listener;
	}
	
	@JavascriptInterface
	public void cleanCache(){
		printer.getDeviceState();
		// Empties the text that addText accumulates, so the next beginPrint records a fresh job.
		ComService.getInstance().printRecord.text="";
	}

	

	@JavascriptInterface
	public int PrintStepI(int i) {
		return printer.setMode(i);
	}

	/**
	 * 打印方法
	 * 
	 * @param msg
	 *            数据源
	 * @param bitmaps
	 *            像素图片数组 (如该图片需要打印生成的是jpg格式,位图不填)
	 * @param l
	 *            打印成功和失败的回调
	 */
	@JavascriptInterface
	public void print(final String msg,final Bitmap[] bitmaps,final PrintCallback l) {
		// The whole job runs on a new thread, so the method returns before any parsing or printing
		// happens; when RefCounter reports unavailable, the job is dropped without any callback.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!RefCounter.isAvailable()) {
					return;
				}
				ComService.getInstance().printRecord.text=msg;
				ServiceManager2.getInstence().recordInfo(
						ComService.getInstance().printRecord.serialize());
				// Resets the error gate and disables key-step feed before the job is built;
				// printerCallback or the catch block switches the feed back on.
				remainingAttempts=1;

				applyPaperFeed(false);
				callback=l;

				try {
					// The message must be a JSON object with an "spos" array; each entry becomes
					// one PrintElement in the shared PrintElements list, in array order.
					spoJson = new JSONObject(msg);
					Logger.info(getClass(), "-------获取打印单元数据------");
					JSONArray arry = spoJson.getJSONArray("spos");
					for (int i = 0; i < arry.length(); i++) {
						Logger.info(getClass(), "获取第" + (i + 1)
								+ "JSON数据");
						PrintElements.add(new PrintElement((JSONObject) arry
								.opt(i)));
					}
					Logger.info(getClass(), "-------开始打印数据------");

					printer.getDeviceState();

					printer.setCallback(printerCallback);

					// Elements are rendered in list order, and image elements take bitmaps from
					// the array in that same order through jpgIndex.
					for (int i = 0; i < PrintElements.size(); i++) {
						Logger.info(getClass(), "组织第" + (i + 1)
								+ "条打印数据");
						PrintModel(PrintElements.get(i), bitmaps);
					}
					// The list and image index are cleared before printing starts, so the next job
					// begins empty.
					PrintElements.clear();
					jpgIndex = 0;
					Logger.info(getClass(), "-------onStart()------");

					listener.onStart();
					Logger.info(getClass(), "-------组织feedline------");
					// The trailing feed is three newlines plus bottomFeedLines more; with
					// bottomFeedLines at 2 the printer gets five newlines after the content.
					feedText = "\n\n\n";

					for (int i = 0; i < bottomFeedLines; i++) {
						feedText += "\n";
					}

					printer.printRaw(feedText);
					Logger.info(getClass(), "-------Print()------");
					printer.startPrint();

				} catch (JSONException e) {
					// Any parse failure, including a missing "spos" key, empties the list, reports
					// -40005 and turns paper feed back on, and no printing starts.
					e.printStackTrace();
					PrintElements.clear();
					jpgIndex = 0;
					listener.onError(-40005, "其他错误");
					applyPaperFeed(true);
				}

			}
		}).start();
	}
	
	@JavascriptInterface
	public void printNoFeed(final String msg,final Bitmap[] bitmaps,final PrintCallback l) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!RefCounter.isAvailable()) {
					return;
				}
				ComService.getInstance().printRecord.text=msg;
				ServiceManager2.getInstence().recordInfo(
						ComService.getInstance().printRecord.serialize());
				remainingAttempts=1;
				applyPaperFeed(false);
				callback=l;
				try {
					spoJson = new JSONObject(msg);
					Logger.info(getClass(), "-------获取打印单元数据------");
					JSONArray arry = spoJson.getJSONArray("spos");
					for (int i = 0; i < arry.length(); i++) {
						Logger.info(getClass(), "获取第" + (i + 1)
								+ "JSON数据");
						PrintElements.add(new PrintElement((JSONObject) arry
								.opt(i)));
					}
					Logger.info(getClass(), "-------开始打印数据------");
					printer.getDeviceState();
					printer.setCallback(printerCallback);
					for (int i = 0; i < PrintElements.size(); i++) {
						Logger.info(getClass(), "组织第" + (i + 1)
								+ "条打印数据");
						PrintModel(PrintElements.get(i), bitmaps);
					}
					PrintElements.clear();
					jpgIndex = 0;
					Logger.info(getClass(), "-------onStart()------");
					listener.onStart();
					Logger.info(getClass(), "-------Print()------");
					printer.startPrint();
				} catch (JSONException e) {
					e.printStackTrace();
					PrintElements.clear();
					jpgIndex = 0;
					listener.onError(-40005, "其他错误");
					applyPaperFeed(true);
				}
			}
		}).start();
	}

	/**
	 * Applies one element's style and queues its content on the printer. Type 1 is text, 2 is the
	 * next bitmap from the array, and 3 and 4 are image files named by the element's content; any
	 * other type queues nothing.
	 */
	@JavascriptInterface
	public void PrintModel(final PrintElement element,
			Bitmap[] bitmaps) {
		PrintStyle ps = printer.getPrintStyle();
		PrinterState state = new PrinterState();
		switch (element.getType()) {
		case 1: // 文本
			Logger.info(PrinterBridge.class, "-------增加文本打印数据------");
			Logger.info(PrinterBridge.class,
					"-------设置字体大小:" + element.getSize());
			ps.setFontSize(element.getSize());
			Logger.info(PrinterBridge.class, "-------增加文本打印数据1------");
			boolean 加粗 = element.isBold();
			Logger.info(PrinterBridge.class, "加粗 = " + 加粗);
			boolean 斜体 = element.isItalic();
			Logger.info(PrinterBridge.class, "斜体 = " + 斜体);
			// Bold and italic combine into one effect code: 3 for both, 1 for bold only, 2 for
			// italic only and 0 for neither.
			if (element.isBold() && element.isItalic()) {
				Logger.info(PrinterBridge.class, "加粗斜体 ");
				ps.setFontEffect(3);
			} else if (element.isBold() && !element.isItalic()) {
				Logger.info(PrinterBridge.class, "加粗");
				ps.setFontEffect(1);
			} else if (element.isItalic() && !element.isBold()) {
				Logger.info(PrinterBridge.class, "斜体");
				ps.setFontEffect(2);
			} else {
				Logger.info(PrinterBridge.class, "正常");
				ps.setFontEffect(0);
			}
			// 对齐方式: 0 左, 1 居中, 2 右
			switch (element.getAlign()) {
			// Element align codes 0x05, 0x06 and 0x07 map to printer align 0, 1 and 2; any other
			// code still prints the text, left-aligned.
			case 0x05:
				ps.setPrintAlign(0);
				printer.printStyled(ps);
				printer.printRaw(element.getContent());
				Logger.info(PrinterBridge.class, "left");
				break;
			case 0x06:
				ps.setPrintAlign(1);
				printer.printStyled(ps);
				printer.printRaw(element.getContent());
				Logger.info(PrinterBridge.class, "center");

				break;
			case 0x07:
				ps.setPrintAlign(2);
				printer.printStyled(ps);
				printer.printRaw(element.getContent());
				Logger.info(PrinterBridge.class, "right");
				break;
			default: // 默认为左对齐
				ps.setPrintAlign(0);
				printer.printStyled(ps);
				printer.printRaw(element.getContent());
				Logger.info(PrinterBridge.class, "left");
			}
			break;
		case 2: // JPG图片
			Logger.info(PrinterBridge.class, "-------增加JPG图片数据------");
			// The element is skipped when no bitmap is left. The index advances only past a
			// non-null bitmap, so a null entry is met again by the next image element.
			if (bitmaps == null || jpgIndex >= bitmaps.length || bitmaps[jpgIndex] == null) {
				break;
			} else {
				jpgIndex++;
			}

			Bitmap bitmap = bitmaps[jpgIndex - 1];
			// getFixedBitmap returns a width that is a multiple of 8, which the check below
			// requires before the image is queued.
			bitmap = getFixedBitmap(bitmap);
			int imageWidth = bitmap.getWidth();
			// The n-th image of a job is saved as jpgN.bmp (the second as jpg2.bmp), and imagePath
			// is then built to point at that name under ReadState.rootPath.
			new BitmapSaver().saveBitmap(bitmap, "jpg" + jpgIndex + ".bmp");
			imagePath = ReadState.rootPath
					+ "jpg" + jpgIndex + ".bmp";
			Logger.info(PrinterBridge.class, "路径:" + imagePath + " 宽度为:"
					+ imageWidth);
			if (imageWidth % 8 != 0) {
				break;
			}
			// Unlike text, an image whose align code is outside 0x05 to 0x07 is not queued at all;
			// the same holds for the barcode and QR cases below.
			switch (element.getAlign()) {
			case 0x05:
				ps.setPrintAlign(0);
				printer.printStyled(ps);
				printer.addBitmap(imagePath);
				break;
			case 0x06:
				ps.setPrintAlign(1);
				printer.printStyled(ps);
				printer.addBitmap(imagePath);
				break;
			case 0x07:
				ps.setPrintAlign(2);
				printer.printStyled(ps);
				printer.addBitmap(imagePath);

				break;
			default:
				break;
			}
			break;
		case 3: // 一维码
			Logger.info(PrinterBridge.class, "-------增加一维码图片数据------");

			// For a barcode, the content is an image file path and the size is its width, which
			// must be a multiple of 8: a width of 100 is skipped and 96 is queued.
			String barcodeImagePath = element.getContent();
			int barcodeWidth = element.getSize();

			Logger.info(PrinterBridge.class, "路径:" + barcodeImagePath + " 宽度为:"
					+ barcodeWidth);
			if (element.getSize() % 8 != 0) {
				break;
			}
			switch (element.getAlign()) {
			case 0x05:
				ps.setPrintAlign(0);
				printer.printStyled(ps);
				printer.addBitmap(barcodeImagePath);
				break;
			case 0x06:
				ps.setPrintAlign(1);
				printer.printStyled(ps);
				printer.addBitmap(barcodeImagePath);

				break;
			case 0x07:
				ps.setPrintAlign(2);
				printer.printStyled(ps);
				printer.addBitmap(barcodeImagePath);

				break;
			default:
				break;
			}

			break;
		case 4: // 二维码
			Logger.info(PrinterBridge.class, "-------增加二维码图片数据------");
			// QR elements follow the barcode rules: the content is the image path and the size is
			// its width.
			String qrImagePath = element.getContent();
			int qrWidth = element.getSize();
			Logger.info(PrinterBridge.class, "路径:" + qrImagePath + " 宽度为:"
					+ qrWidth);
			if (element.getSize() % 8 != 0) {
				break;
			}
			switch (element.getAlign()) {
			case 0x05:
				ps.setPrintAlign(0);
				printer.printStyled(ps);
				printer.addBitmap(qrImagePath);
				break;
			case 0x06:
				ps.setPrintAlign(1);
				printer.printStyled(ps);
				printer.addBitmap(qrImagePath);
				break;
			case 0x07:
				ps.setPrintAlign(2);
				printer.printStyled(ps);
				printer.addBitmap(qrImagePath);
				break;
			default:
				break;
			}
			break;
		}
		Logger.info(PrinterBridge.class, "添加数据成功");
	}

	@JavascriptInterface
	public Bitmap getFixedBitmap(Bitmap orgBitmap) {
		Logger.info(PrinterBridge.class, "getFixedBitmap");
		int imageWidth = orgBitmap.getWidth();
		int imageHeight = orgBitmap.getHeight();
		int fix = 0;
		Logger.info(PrinterBridge.class, "原来width = " + imageWidth
				+ " 原来height = " + imageHeight);
		// Proportional downscale with integer division: 500x300 gives 384x230 (115200 / 500 =
		// 230.4). Math.max keeps the height at least 1 for very flat images.
		if (imageWidth > maxWidth) {
			imageHeight = Math.max(1, imageHeight * maxWidth / imageWidth);
			imageWidth = maxWidth;
		}
		fix = imageWidth % 8;
		if (fix != 0) {
			// The width drops by fix pixels to the multiple of 8 below it, and the height loses
			// the same number of pixels rather than a proportional amount: 100x50 becomes 96x46.
			if (imageWidth > 8) {
				Logger.info(PrinterBridge.class, "宽度大于8 缩放fix = " + fix);
				// 图片宽度大于8的情况
				imageWidth -= fix;
				imageHeight -= fix;
			} else {
				Logger.warn(PrinterBridge.class, "图片宽度小于8，请确认图片是否存在异常");
				// 图片宽度小于8
				fix = 8 - fix;
				Logger.info(PrinterBridge.class, "宽度小于8 扩大fix = " + fix);
				imageWidth += fix;
				imageHeight += fix;
			}
		}
		Logger.info(PrinterBridge.class, "width = " + imageWidth);
		Logger.info(PrinterBridge.class, "height = " + imageHeight);
		return Bitmap.createScaledBitmap(orgBitmap, imageWidth,
				imageHeight, true);
	}
	
	@JavascriptInterface
	public void printBottomFeedLine(int feedLine) {
		// The value is kept until changed and is read only by print, so it applies to every later
		// print call but never to printNoFeed or beginPrint.
		bottomFeedLines = feedLine;
	}
	
	
	
	/**
	 * 供js调用，具有打印步进功能
	 */
	@JavascriptInterface
	public int PrintStepByBlackTag(int step,int blackAndTag) {
		// Both step variants pass their arguments straight to the printer and return its result
		// unchanged.
		return printer.setModeWithArg(step,blackAndTag);
		}

	
	/**
	 * 供js调用，具有打印步进功能
	 */
	@JavascriptInterface
	public int PrintStepByBlackTagMax(int step,int blackAndTag,int lines) {
		return printer.setModeFull(step,blackAndTag,lines);
	}
	
}
