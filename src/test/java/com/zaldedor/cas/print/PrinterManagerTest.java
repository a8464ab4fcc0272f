package com.zaldedor.cas.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.sewoo.jpos.printer.ESCPOSPrinter;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.format.PrintFormatter;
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
import com.zaldedor.cas.print.format.view.QRCodeView;
import com.zaldedor.cas.print.format.view.RightTextView;
import com.zaldedor.cas.print.format.view.TabView;
import com.zaldedor.cas.print.sms200driver.StarIOPort;
import com.zaldedor.cas.print.p25driver.BlueBambooP25PrinterDriver;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class PrinterManagerTest {

    private static final String LINE = "--------------------------------\n";

    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    /** What reached the Blue Bamboo P25 over its Bluetooth socket. */
    private final ByteArrayOutputStream p25 = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        PrinterManager.setMockup(null);
        ESCPOSPrinter.SENT.clear();
        ESCPOSPrinter.STATE = 0;
        ZQPrinter.SENT.clear();
        ZQPrinter.STATE = 0;
        StarIOPort.SENT.reset();
        StarIOPort.PORT_NAME = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        socket = adapter.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                p25.write(b, off, len);
            }
        });
    }

    private void pair(String... addresses) {
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String a : addresses) {
            devices.add(adapter.getRemoteDevice(a));
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** Every view; the bitmaps (PDF417, QR code) come last. */
    private static PrintFormatter document() {
        Bitmap black = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        PrintFormatter f = new PrintFormatter();
        f.add(new FontView(FontView.FONT_MEDIUM, true, null, null), new AlignView(AlignView.ALIGN_CENTER),
                "Total", new TabView(), new RightTextView('.', "9.99"), new NewLineView(),
                new HorizontalLineView(), new BitmapView(black), new BarcodeEAN13View("4006381333931"),
                new BarcodeEAN8View("96385074"), new BarcodeUPCAView("036000291452"),
                new BarcodeUPCEView("01234565"), new BarcodeCode128View("AB12"),
                new BarcodePDF417View("pdf"), new QRCodeView("qr"));
        return f;
    }

    private static String lines(Iterable<String> sent) {
        return String.join("|", sent);
    }

    @Test
    public void printsOnPairedLkp21() throws Exception {
        pair("00:13:7B:00:00:01");
        PrinterManager.getInstance().print(document());

        assertEquals(lines(Arrays.asList("connect(00:13:7B:00:00:01)",
                "printText(Total, 1, 8, 17)", "printText(  , 1, 8, 17)",
                "printText(.....................9.99\n, 1, 8, 17)", "lineFeed(1)",
                "printText(" + LINE + ", 1, 0, 0)", "printBitmap(16x2, 0, 0)",
                "printBarCode(4006381333931, 104, 40, 2, 1, 0)", "printBarCode(96385074, 103, 40, 2, 1, 2)",
                "printBarCode(036000291452, 101, 40, 2, 1, 2)", "printBarCode(01234565, 102, 40, 2, 1, 2)",
                "printBarCode(AB12, 111, 40, 2, 1, 2)", "printBitmap(369x144, 0, 0)",
                "printBitmap(385x385, 0, 0)", "disconnect(00:13:7B:00:00:01)")), lines(ESCPOSPrinter.SENT));
        assertEquals("00:13:7B:00:00:01", PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("last_printer_mac", null));
    }

    @Test
    public void printsOnPairedAb320m() throws Exception {
        pair("00:1F:B7:00:00:02");
        PrinterManager.getInstance().print(document());

        assertEquals(lines(Arrays.asList("Connect(00:1F:B7:00:00:02, false)",
                "PrintText(Total, 1, 2, 17)", "PrintText(  , 1, 2, 17)",
                "PrintText(.....................9.99\n, 1, 2, 17)", "LineFeed(1)",
                "PrintText(" + LINE + ", 1, 0, 0)", "PrintImage(16x2, 16, 0, 100)",
                "PrintBarcode(4006381333931, 103, 40, 2, 1, 2)", "PrintBarcode(96385074, 105, 40, 2, 1, 2)",
                "PrintBarcode(AB12, 111, 40, 2, 1, 2)", "PrintImage(369x144, 369, 0, 100)",
                "PrintImage(385x385, 385, 0, 100)", "Disconnect(00:1F:B7:00:00:02)")), lines(ZQPrinter.SENT));
    }

    @Test
    public void printsOnPairedBlueBambooP25() throws Exception {
        pair("00:19:5D:00:00:03");
        PrinterManager.getInstance().print(document());

        String sent = p25.toString("ISO-8859-1");
        String head = "\u001b@\u001ba\0\u001bE\0\u001b-\0\u001dB\0\u001d!\0\u001bE\u0001\u001d!\u0011\u001ba\u0001"
                + "Total  .....................9.99\n\n" + LINE + "\u001dv0\0\u0002\0\u0002\0\u00ff\u00ff\u00ff\u00ff"
                + barcode(67, "4006381333931") + barcode(68, "96385074") + barcode(65, "036000291452")
                + barcode(66, "01234565") + barcode(73, "{BAB12") + "\u001dv0";
        assertEquals(head, sent.substring(0, Math.min(sent.length(), head.length())));
        assertEquals("pdf", decode(new PDF417Reader(), sent, head.length() - 3));
        // QR code raster scaled to 384 dots (48 bytes a row), then the paper feed
        int qr = sent.length() - 3 - 8 - 48 * 384;
        assertEquals("\u001dv0\u00000\u0000\u0080\u0001", sent.substring(qr, qr + 8));
        assertEquals("qr", decode(new QRCodeReader(), sent, qr));
        assertTrue(sent.endsWith("\n\n\n"));
    }

    /** Reads back the GS v 0 raster image that starts at the given index. */
    private static String decode(Reader reader, String sent, int at) throws Exception {
        int w = 8 * (sent.charAt(at + 4) + 256 * sent.charAt(at + 5));
        int h = sent.charAt(at + 6) + 256 * sent.charAt(at + 7);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (sent.charAt(at + 8 + i / 8) & (0x80 >> (i % 8))) != 0 ? Color.BLACK : Color.WHITE;
        }
        return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    private static String barcode(int type, String data) {
        return "\u001dhP\u001dH\u0002\u001dk" + (char) type + (char) data.length() + data + "\n";
    }

    @Test
    public void printsOnStarMicronicsForAGivenAddressNoOtherDriverKnows() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_printer_mac", "AA:BB:CC:DD:EE:04").commit();
        PrinterManager.getInstance().print(document());

        assertTrue(ESCPOSPrinter.SENT.isEmpty() && ZQPrinter.SENT.isEmpty() && p25.size() == 0);
        assertEquals("AA:BB:CC:DD:EE:04", StarIOPort.PORT_NAME);
        String sent = StarIOPort.SENT.toString("ISO-8859-1");
        String head = "Total\t.....................9.99\n\n\u001dv0\0\u0002\0\u0002\0\u00ff\u00ff\u00ff\u00ff"
                + "4006381333931\n\n96385074\n\n036000291452\n\n01234565\n\n\u0004AB12\n\n\u001dv0";
        assertEquals(head, sent.substring(0, Math.min(sent.length(), head.length())));
        assertTrue(sent.endsWith(new String(new char[9216])));
    }

    @Test
    public void swipesCardOnBlueBambooP25() throws Exception {
        pair("00:19:5D:00:00:03");
        shadowOf(socket).getInputStreamFeeder().write("%B4111^DOE/J^2512?\r\n".getBytes());
        final StringBuilder events = new StringBuilder();
        String track = PrinterManager.getInstance().swipe(5, new PrinterManager.OnSwipeChanged() {
            public void onReady() { events.append("ready "); }
            public void onSwiped(String t) { events.append("swiped ").append(t); }
            public void onFailed() { events.append("failed"); }
        });

        assertEquals("%B4111^DOE/J^2512?", track);
        assertEquals("ready swiped %B4111^DOE/J^2512?", events.toString());
    }

    @Test
    public void reportsNoPrinterAndPrinterErrors() throws Exception {
        final PrintFormatter doc = new PrintFormatter();
        pair();
        assertEquals("Cannot find a printer.", assertThrows(TechnicalException.class,
                () -> PrinterManager.getInstance().print(doc)).getMessage());
        // status as the printers report it, e.g. out of paper or cover open
        ESCPOSPrinter.STATE = 2;
        assertEquals("Printer is not ready. Status: 2", assertThrows(TechnicalException.class,
                () -> new LKP21BPrinterDriver().print("00:13:7B:00:00:01", doc)).getMessage());
        ZQPrinter.STATE = 4;
        assertEquals("Printer Error. Error Nr: 4", assertThrows(TechnicalException.class,
                () -> new AB320MPrinterDriver().print("00:1F:B7:00:00:02", doc)).getMessage());
        socket.close(); // a switched-off printer
        shadowOf(socket).setConnectException(new IOException("Host is down"));
        assertEquals("Host is down", assertThrows(TechnicalException.class,
                () -> new BlueBambooP25PrinterDriver().print("00:19:5D:00:00:03", doc)).getMessage());
        shadowOf(adapter).setEnabled(false);
        assertEquals(PrinterManager.ERROR_BLUETOOH_IS_DISABLED, assertThrows(TechnicalException.class,
                () -> PrinterManager.getInstance().print(doc)).getMessage());
    }

    @Test
    public void aFailedJobIsReportedAndThePrinterReleased() throws Exception {
        // more digits than a QR code holds: the view has no image to send
        final PrintFormatter doc = new PrintFormatter();
        doc.add("Total", new QRCodeView(new String(new char[8000]).replace('\0', '7')));
        assertThrows(TechnicalException.class, () -> new LKP21BPrinterDriver().print("00:13:7B:00:00:01", doc));
        ESCPOSPrinter.STATE = 2;
        assertThrows(TechnicalException.class, () -> new LKP21BPrinterDriver().print("00:13:7B:00:00:01", doc));
        ZQPrinter.STATE = 4;
        assertThrows(TechnicalException.class, () -> new AB320MPrinterDriver().print("00:1F:B7:00:00:02", doc));
        assertThrows(TechnicalException.class, () -> new AB320MPrinterDriver().swip("00:1F:B7:00:00:02", 5, null));

        assertEquals(lines(Arrays.asList("connect(00:13:7B:00:00:01)", "printText(Total, 0, 0, 0)",
                "disconnect(00:13:7B:00:00:01)", "connect(00:13:7B:00:00:01)", "disconnect(00:13:7B:00:00:01)")),
                lines(ESCPOSPrinter.SENT));
        assertEquals(lines(Arrays.asList("Connect(00:1F:B7:00:00:02, false)", "Disconnect(00:1F:B7:00:00:02)",
                "Connect(00:1F:B7:00:00:02, true)", "Disconnect(00:1F:B7:00:00:02)")), lines(ZQPrinter.SENT));
    }

    @Test
    public void qrCodeThatCannotBeEncryptedIsNotPrinted() {
        assertThrows(IllegalArgumentException.class, () -> new QRCodeView("receipt", null, Arrays.asList("42")));
    }
}
