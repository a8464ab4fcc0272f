/*
 * Turns a PrintFormatter's views into a byte stream and sends such bytes to a printer over a
 * StarIOPort opened for a MAC address. Formatting keeps a running column count so right-aligned
 * text fits a 32-column line. Sending writes the bytes in chunks with short pauses, then waits
 * before releasing the port. swip always throws TechnicalException.
 */
package com.zaldedor.cas.print;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.format.PrintFormatter;
import com.zaldedor.cas.print.format.PrintView;
import com.zaldedor.cas.print.format.view.AlignView;
import com.zaldedor.cas.print.format.view.BarcodeCode128View;
import com.zaldedor.cas.print.format.view.BarcodeEAN13View;
import com.zaldedor.cas.print.format.view.BarcodeEAN8View;
import com.zaldedor.cas.print.format.view.BarcodePDF417View;
import com.zaldedor.cas.print.format.view.BarcodeUPCAView;
import com.zaldedor.cas.print.format.view.BarcodeUPCEView;
import com.zaldedor.cas.print.format.view.BitmapView;
import com.zaldedor.cas.print.format.view.FontView;
import com.zaldedor.cas.print.format.view.HorizontalLineView;
import com.zaldedor.cas.print.format.view.NewLineView;
import com.zaldedor.cas.print.format.view.RightTextView;
import com.zaldedor.cas.print.format.view.TabView;
import com.zaldedor.cas.print.format.view.TextView;
import com.zaldedor.cas.print.sms200driver.StarBitmap;
import com.zaldedor.cas.print.sms200driver.StarIOPort;
import com.zaldedor.cas.print.sms200driver.StarIOPortException;
import com.zaldedor.cas.utils.text.TextNormalizator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class StarMicronicsPrinterDriver extends PrinterDriver {

	@Override
	public String swip(String macAddr, int timeout, PrinterManager.OnSwipeChanged callback)
			throws TechnicalException {
		throw new TechnicalException("Not implemented yet");
	}

	@Override
	public void print(String macAddr, byte[] byteContent)
			throws TechnicalException {
		StarIOPort port = null;
		try {
			// Any failure while opening the port, including throwables that are not Exceptions,
			// becomes a TechnicalException; in that case nothing is written and no release is
			// attempted.
			port = StarIOPort.getPort("" + macAddr, "mini", 5000);
		} catch (StarIOPortException e) {
			throw new TechnicalException(e);
		} catch (Exception e) {
			throw new TechnicalException(e);
		} catch (Throwable t) {
			SLog.e(t);
			throw new TechnicalException("Unknown error");
		}
		
		try {
    		int size = 512;
    		int pos = 0;
    		// The bytes go out in slices of at most 1024 with a 100 ms pause after each; for
    		// example, 2500 bytes go as 1024, 1024 and 452, and an empty array writes nothing.
    		while (pos < byteContent.length) {
    			size = byteContent.length - pos;
    			if (size > 1024) {
    				size = 1024;
    			}
    			port.writePort(byteContent, pos, size);
    			pos += size;
    			try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
    		}
		    
			try {
				// Keeps the port open two more seconds after the last slice before the finally
				// block releases it; interrupts during either sleep are ignored.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		} catch (StarIOPortException e) {
			throw new TechnicalException(e);
		} catch (Exception e) {
			throw new TechnicalException(e);
		} catch (Throwable t) {
			SLog.e(t);
			throw new TechnicalException("Unknown error");
		} finally {
			// Runs on every path once the port is open; errors from releasing are ignored, so the
			// exception already being thrown is the one the caller sees.
			try {
				if (port != null) {
					StarIOPort.releasePort(port);
				}
			} catch (StarIOPortException e) {
			}
		}
	}

	@Override
	public byte[] formatContent(PrintFormatter formater) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        try {
		    // Column count on the current printed line, used by RightTextView to learn how much of
		    // a 32-column line is left.
		    int posInLine = 0;
        	
        	os.write("".getBytes());
		    
		    for (PrintView pv : formater.getViews()) {
		    	if (pv instanceof TextView) {
		    		TextView v = (TextView)pv;
		    		String txt = v.getText();
		    		txt = TextNormalizator.normalize(txt);
		    		os.write(txt.getBytes());
		    		
		    		// Example: for text "ab\ncd", idx is 2, so posInLine becomes 2.
		    		int idx = txt.lastIndexOf('\n');
		    		if (idx == -1) {
		    			posInLine += txt.length();
		    		} else {
		    			// characters after the last line break
		    			posInLine = txt.length() - idx - 1;
		    		}
		    	} else if (pv instanceof FontView) {
		    		FontView v = (FontView)pv;
		    		if (v.isBoldChanged()) {
		    			if (v.isBold()) {
		    				os.write("".getBytes());
		    			} else {
		    				os.write("".getBytes());
		    			}
		    		}
		    		if (v.isUnderlineChanged()) {
		    			if (v.isUnderlined()) {
		    				os.write("".getBytes());
		    			} else {
		    				os.write("".getBytes());
		    			}
		    		}
		    		if (v.isWhiteblackChanged()) {
		    			if (v.isWhiteblack()) {
		    				os.write("".getBytes());
		    			} else {
		    				os.write("".getBytes());
		    			}
		    		}
		    		if (v.isFontSizeChanged()) {
		    			switch (v.getFontSize()) {
		    			default:
		    				break;
		    			}
		    		}
		    	} else if (pv instanceof AlignView) {
		    		AlignView v = (AlignView)pv;
		    		switch (v.getAlign()) {
		    		case AlignView.ALIGN_CENTER:
		    			os.write("".getBytes());
		    			break;
		    		case AlignView.ALIGN_LEFT:
		    			os.write("".getBytes());
		    			break;
		    		case AlignView.ALIGN_RIGHT:
		    			os.write("".getBytes());
		    			break;
		    		}
		    	} else if (pv instanceof HorizontalLineView) {
		    		os.write("".getBytes());
		    		posInLine = 0;
		    	} else if (pv instanceof BarcodeEAN13View) {
		    		BarcodeEAN13View v = (BarcodeEAN13View)pv;
		    		// Barcode views write their text followed by two line breaks, so the column
		    		// count restarts at zero.
		    		os.write(("" + v.getBarcodeText() + "\n\n").getBytes());
		    		posInLine = 0;
		    	} else if (pv instanceof NewLineView) {
		    		os.write("\n".getBytes());
		    		posInLine = 0;
		    	} else if (pv instanceof TabView) {
		    		os.write("\t".getBytes());
		    		// A tab is counted as two columns, whatever width the printer gives it.
		    		posInLine+=2;
		    	} else if (pv instanceof BarcodeEAN8View) {
		    		BarcodeEAN8View v = (BarcodeEAN8View)pv;
		    		os.write(("" + v.getBarcodeText() + "\n\n").getBytes());
		    		posInLine = 0;
		    	} else if (pv instanceof BarcodeUPCAView) {
		    		BarcodeUPCAView v = (BarcodeUPCAView)pv;
		    		os.write(("" + v.getBarcodeText() + "\n\n").getBytes());
		    		posInLine = 0;
		    	} else if (pv instanceof BarcodeUPCEView) {
		    		BarcodeUPCEView v = (BarcodeUPCEView)pv;
		    		os.write(("" + v.getBarcodeText() + "\n\n").getBytes());
		    		posInLine = 0;
		    	} else if (pv instanceof BarcodeCode128View) {
		    		BarcodeCode128View v = (BarcodeCode128View)pv;
		    		// Code 128 puts its length, cast to a single char, before the text.
		    		os.write(("" + (char) v.getBarcodeLength() + v.getBarcodeText() + "\n\n").getBytes());
		    		posInLine = 0;
		    	} else if (pv instanceof BarcodePDF417View) {
		    		BarcodePDF417View v = (BarcodePDF417View)pv;
		    		// PDF417 is sent as bitmap data rendered by StarBitmap rather than as text.
		    		os.write(new StarBitmap(v, false, -1).getImageEscPosDataForPrinting());
		    		posInLine = 0;
		    	} else if (pv instanceof RightTextView) {
		    		RightTextView v = (RightTextView)pv;
		    		// Example: after the text "Total:", posInLine is 6, so 26 of the 32 columns
		    		// remain; a line break then ends the line.
		    		String txt = v.getText(32 - posInLine, 32, "UTF-8");
		    		txt = TextNormalizator.normalize(txt);
		    		os.write(txt.getBytes());
		    		os.write('\n');
		    		posInLine = 0;
		    	} else if (pv instanceof BitmapView) {
		    		BitmapView v = (BitmapView)pv;
		    		
		    		StarBitmap bitmap;
		    		// Normal density passes -1 as the third StarBitmap argument, and any other
		    		// density passes 384.
		    		if (v.getDensityType() == BitmapView.DENSITY_NORMAL) {
		    			bitmap = new StarBitmap(v, false, -1);
		    		} else {
		    			bitmap = new StarBitmap(v, false, 384);
		    		}
		    		os.write(bitmap.getImageEscPosDataForPrinting());
		    	}
		    }
		    
		    os.write(new byte[] {});
		    
		    // Appends 9216 zero bytes after all views.
		    for ( int i = 0; i < 9216; i++ ) {
		    	os.write(0x00);
		    }

		    os.write(new byte[] {});
        } catch (IOException e) {
        	SLog.e(e);
        }
        
        return os.toByteArray();
	}

	public static boolean isDeviceCanBeSupported(String device) {
		if (device.toUpperCase().startsWith(""))
			return true;
		else
			return false;
	}

}
