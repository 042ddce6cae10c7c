/*
 * Splits a byte stream into entries (4-byte ID, 4-byte little-endian total length, payload) and
 * reads two of them. SCRN supplies the device and display rectangles, the ID of the screen picture
 * and a button count; BTNS supplies fixed-size button descriptors. It then renders a bitmap: the
 * screen's EMF picture scaled to the device rectangle, with each button's WMF picture and centered
 * label drawn at the button's rectangle. The constructor runs readEntries, populate and makeBitmap
 * in that order. Both decoders walk a byte array with a running cursor, so each record's fields
 * must be consumed exactly for the next record to line up.
 */
package com.siemens.emf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class RLDReader
{
    /**
     * Entries in stream order; lookups return the first match, so a later entry with a repeated ID
     * is never used.
     */
    private final ArrayList<RLDEntry> mEntries;
    /**
     * Filled by populate from the BTNS entry in descriptor order; makeBitmap indexes it from 0 to
     * mNumberOfButtons - 1, and getDeviceButtonDescArray hands out this same list.
     */
    private final ArrayList<DeviceButtonDesc> mButtons;

    /**
     * Second rectangle of the SCRN entry; only its left and top are exposed, as the screen
     * offsets.
     */
    private Rect mDisplayRect;
    /**
     * First rectangle of the SCRN entry; its width and height set the size of the rendered bitmap
     * and the area the screen picture is scaled into. Stays null when no SCRN entry was read.
     */
    private Rect mDeviceRect;
    /**
     * Four-character ID read from SCRN, naming the entry that holds the screen picture; makeBitmap
     * passes it to getEntry.
     */
    private String mScreenWMFID;
    /**
     * Button count from SCRN; stays 0 without an SCRN entry, which skips both the BTNS parsing and
     * the button drawing loop.
     */
    private int mNumberOfButtons;
    /**
     * Cached render; null after dispose until getBitmap builds it again.
     */
    private Bitmap mBitmap;
    /**
     * Source stream, consumed once by readEntries.
     */
    private final ByteArrayInputStream mByteStreamDeviceLayoutData;
    static Exception RLD_EXCEPTION;

    /**
     * Construction parses and renders in one pass, so any exception from rendering the screen
     * picture reaches the caller here.
     */
    public RLDReader(ByteArrayInputStream byteStreamDeviceLayoutData) throws Exception
    {
        mByteStreamDeviceLayoutData = byteStreamDeviceLayoutData;
        mEntries = new ArrayList<>();
        mButtons = new ArrayList<>();
        readEntries();
    }

    /**
     * Reads entries until the byte count taken at the start is used up, then fills the fields and
     * renders. dataSize is captured before any read, so position counts consumed bytes against the
     * original size.
     */
    private void readEntries() throws Exception
    {
        byte[] bID = new byte[4];
        byte[] bLength = new byte[4];

        int dataSize = mByteStreamDeviceLayoutData.available();
        int position = 0;

        try
        {

            do
            {
                // ID of RLDEntry
                mByteStreamDeviceLayoutData.read(bID);
                // The length field counts the whole entry, including its own 8 bytes of ID and
                // length.
                mByteStreamDeviceLayoutData.read(bLength);
                // Length of RLDEntry
                int dataLength = byteArrayToInt(bLength) - 8; // entry contains 4 bytes ID and 4 bytes length and the rest data of data to be read
                // A negative payload, or one longer than what remains, ends parsing and keeps the
                // entries already read. Example: a length field of 32 gives 24 payload bytes,
                // accepted only if at least 24 bytes remain. On an empty stream the length bytes
                // stay zero, giving -8, so the loop stops at once.
                if (dataLength < 0 || dataLength > mByteStreamDeviceLayoutData.available())
                {
                    break;
                }

                // create Data
                byte[] bData = new byte[dataLength];
                mByteStreamDeviceLayoutData.read(bData);

                RLDEntry entry = new RLDEntry(bID, dataLength, bData);
                // position advances by the full entry size, so the loop ends once every byte
                // counted at the start has been consumed.
                position += 8;  // ID and length
                position += dataLength;
                mEntries.add(entry);
            }
            while (position < dataSize);
        }
        catch (Exception e)
        {
        }

        // populate runs even if reading ended early, using whichever entries were collected.
        // makeBitmap relies on populate having set the device rectangle and the screen picture ID
        // first.
        populate();
        makeBitmap();
    }

    /**
     * Linear search by ID; returns the first entry whose ID equals id, or null when none matches.
     */
    private RLDEntry getEntry(String id)
    {
        RLDEntry entry;
        Iterator<RLDEntry> i = mEntries.iterator();

        while (i.hasNext())
        {
            entry = i.next();
            if (entry != null && entry.getID() != null && entry.getID().equals(id))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Reads the SCRN payload in this order: two rectangles of four little-endian ints each (left,
     * top, right, bottom), a four-character picture ID, then a little-endian button count, 40
     * bytes in all. It then reads the button descriptors from BTNS when the count is positive.
     */
    private void populate()
    {
        RLDEntry screenEntry = getEntry("SCRN");
        if (screenEntry != null && screenEntry.getID() != null && screenEntry.getID().equals("SCRN"))
        {
            int p = 0;
            byte[] data = screenEntry.getData();
            // Each line decodes one little-endian int. The masks clear the sign extension that a
            // negative byte carries into the high bits once shifted. Without them, a byte 0x80 at
            // position 1 would become 0xFFFF8000 rather than 0x8000. Example: bytes 40 01 00 00
            // give 0x140, that is 320.
            int left = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);
            int top = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);
            int right = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);
            int bottom = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);

            // here we have: (left,top)---(right,bottom)
            mDeviceRect = new Rect(left, top, right, bottom);

            // Reuses the locals for the display rectangle, which directly follows the device
            // rectangle at byte 16.
            left = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);
            top = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);
            right = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);
            bottom = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);

            // here we have: (left,top)---(right,bottom)
            mDisplayRect = new Rect(left, top, right, bottom);

            //ID and number of buttons
            mScreenWMFID = new String(data, p, 4);
            // Moves past the four ID bytes taken from offset 32, so the count is read from offset
            // 36.
            p += 4;
            mNumberOfButtons = data[p++] & 0xff | (data[p++] << 8) & 0xffff | (data[p++] << 16) & 0xffffff | (data[p++] << 24);
        }

        // Only a positive count from SCRN leads here; zero or a negative count leaves mButtons
        // empty.
        if (mNumberOfButtons > 0)
        {
            RLDEntry buttonsEntry = getEntry("BTNS");
            if (buttonsEntry != null && buttonsEntry.getID() != null && buttonsEntry.getID().equals("BTNS"))
            {
                int p = 0;
                byte[] data = buttonsEntry.getData();
                int length = buttonsEntry.getLength();
                // A size mismatch is only logged; parsing still builds mNumberOfButtons
                // descriptors. Example: 3 buttons need 3 * SIZE_OF_STRUCTURE payload bytes.
                if (mNumberOfButtons * DeviceButtonDesc.SIZE_OF_STRUCTURE != length)
                {
                    Log.e("BTNS SIZE", "MISMATCH");
                }
                for (int i = 0; i < mNumberOfButtons; i++)
                {
                    // Each descriptor is built from the fixed-size slice starting at p; p then
                    // moves to the next slice.
                    DeviceButtonDesc d = new DeviceButtonDesc(data, p);
                    p += DeviceButtonDesc.SIZE_OF_STRUCTURE;
                    mButtons.add(d);
                }
            }
        }
    }

    /**
     * Renders the screen picture into a bitmap the size of the device rectangle. It then renders
     * each button's picture into a bitmap of its own and copies that onto the screen bitmap at the
     * button's top-left corner. Called from the constructor, and again from getBitmap after
     * dispose.
     */
    private void makeBitmap() throws Exception
    {
        // The device rectangle alone fixes the bitmap size; Bitmap.createBitmap rejects a width or
        // height of zero or less.
        int width = mDeviceRect.width();
        int height = mDeviceRect.height();

        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        // The screen picture is the entry named by the SCRN ID. drawEMF throws if that data does
        // not begin with the EMF header record, and the exception leaves makeBitmap.
        RLDEntry e = getEntry(mScreenWMFID);
        byte[] data = e.getData();

        drawEMF(canvas, width, height, data);

        // One paint serves every button label: opaque black, anti-aliased, 22 px text.
        Paint textPaint = new Paint();
        textPaint.setColor(0XFF000000);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(22);

        // Loops over the SCRN count and takes descriptors from mButtons by index.
        for (int i = 0; i < mNumberOfButtons; i++)
        {
            DeviceButtonDesc d = mButtons.get(i);
            // Each button's picture entry is looked up by the button's own ID.
            e = getEntry(d.getID());

            // loading bitmap for the button
            width = d.m_Rect.width();
            // The button bitmap has the size of the button rectangle, so drawWMF scales that
            // picture to the button, not to the screen.
            height = d.m_Rect.height();
            Bitmap buttonBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas buttonCanvas = new Canvas(buttonBitmap);

            try
            {
                // load WMF into buttonCanvas
                drawWMF(buttonCanvas, width, height, e.getData());

                // Centers the label: x is half the free width, and the baseline is half of height
                // plus text size. Example: width 100, a label 40 px wide and height 50 give x 30
                // and baseline (50 + 22) / 2 = 36.
                buttonCanvas.drawText(new String(d.m_Text), (width - textPaint.measureText(new String(d.m_Text))) / 2,
                        (height + (int) textPaint.getTextSize()) / 2, textPaint);

                // draw the button bitmap at its position in the layout
                canvas.drawBitmap(buttonBitmap, d.m_Rect.left, d.m_Rect.top, null);
            }
            catch (Exception e1)
            {
                // A failing button, including one whose ID matches no entry, is logged by its key
                // code and skipped; the remaining buttons are still drawn.
                Log.e("FAIL", "to draw " + d.m_VKeyCode);
                Log.e("EXCEPT", "" + e1);
            }
        }
    }

    /**
     * Plays an EMF record stream onto canvas, with r as the read cursor. Each record starts with a
     * 4-byte type and a 4-byte size covering the whole record, and each branch must leave r at the
     * next record's start. Drawing uses one paint that selections change and thePath for path
     * records. A transform and a scale factor are applied to every point.
     */
    private void drawEMF(Canvas canvas, int width, int height, byte[] data) throws Exception {
        int r = 0;
        // Transform
        float M11 = 1;
        // World transform applied as x' = M11*x + M21*y + Dx and y' = M12*x + M22*y + Dy; identity
        // until a transform record sets it.
        float M12 = 0;
        float M21 = 0;
        float M22 = 1;
        float Dx = 0;
        float Dy = 0;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Before any record is played, the canvas gets a white rectangle from (10, 10) to (width -
        // 20, height - 20).
        paint.setColor(Color.WHITE);

        // Pen and brush records configure these reusable paints and store copies in the object
        // table, so settings a record does not touch carry over from the previous one.
        Paint tempPenPaint = new Paint();
        Paint tempBrushPaint = new Paint();

        canvas.drawRect(10, 10, width - 20, height - 20, paint);

        int recordNumber = 0;

        // Table of created brushes and pens, keyed by the handle numbers found in the records.
        EmfObjManager emfObjTableManager = new EmfObjManager(10);

        // Point of the last MOVETOEX, returned to by CLOSEFIGURE.
        float movetoexX = 0, movetoexY = 0;
        Path thePath = new Path();

        int magicKey = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);

        // The first record must be the header; anything else throws before anything is drawn.
        if (magicKey != EMFRecord.EMR_HEADER)
        {
            throw new Exception("IS NOT EMF");
        }

        // EMR_HEADER
        int headerSize = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);

        // Bounds Rectangle(4)
        int left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);
        // The header's bounds rectangle in picture units; its top-left later offsets the world
        // transform.
        int top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);
        int right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);
        int bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);

        Rect boundsRect = new Rect(left, top, right, bottom);

        // One factor serves both axes and comes from the height only, so the aspect ratio is kept.
        // Example: bounds height 480 and bitmap height 240 give 2, so a point at y 100 lands at
        // 50.
        float factor = (float) boundsRect.height() / height;

        // skip the rest of EMR_HEADER
        r += headerSize - 24;

        // The skip above reaches this record because 24 header bytes were already read (type, size
        // and four bounds ints). For example, headerSize 108 skips 84 more bytes.
        int record = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);

        // The loop stops as soon as the EOF type is read; the EOF record's size and body are not
        // consumed.
        while (record != EMFRecord.EMR_EOF)
        { // end of file
            // Size of the whole record, type and size included, so the body is nSize - 8 bytes.
            int nSize = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                    | (data[r++] << 24);

            switch (record)
            {
                case EMFRecord.EMR_SETWINDOWEXTEX:
                {
                    // Window records are skipped whole; mapping relies only on the header bounds,
                    // the world transform and factor.
                    r += (nSize - 8);
                }
                break;

                case EMFRecord.EMR_SETWINDOWORGEX:
                {
                    r += (nSize - 8);
                }
                break;

                case EMFRecord.EMR_EOF:
                {
                    r += (nSize - 8);
                }
                break;

                case EMFRecord.EMR_SETBKCOLOR: // nothing drawn here uses the background color
                {
                    // Reads the colour bytes as red, green, blue into an opaque ARGB value; the
                    // next line steps over the fourth byte.
                    int pcolor = 0xFF000000 | (data[r++] & 0xFF) << 16 | (data[r++] & 0xFF) << 8 | (data[r++] & 0xFF);
                    r++;
                    Log.w("COLOR", "" + Integer.toHexString(pcolor));
                }
                break;

                case EMFRecord.EMR_MOVETOEX:
                {
                    float pointX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);
                    float pointY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);

                    float dpntX = pointX;
                    float dpntY = pointY;

                    // Transform first, then scale, the same steps every point record uses.
                    // Example: identity with Dx 0 and factor 2 maps (300, 100) to (150, 50).
                    pointX = M11 * dpntX + M21 * dpntY + Dx;
                    pointY = M12 * dpntX + M22 * dpntY + Dy;

                    pointX = pointX / factor;
                    pointY = pointY / factor;

                    movetoexX = pointX;
                    movetoexY = pointY;
                    // Starts a new contour at this point, which CLOSEFIGURE returns to later.
                    thePath.moveTo(movetoexX, movetoexY);
                    Log.d("MOVETOEX POINT = ", "(" + pointX + "," + pointY + ")");
                }
                break;

                case EMFRecord.EMR_MODIFYWORLDTRANSFORM:
                {
                    // Six floats decoded from their little-endian bit patterns replace the whole
                    // transform. The mode int read after them is not applied, so every such record
                    // sets the transform outright.
                    M11 = Float.intBitsToFloat((data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24));
                    M12 = Float.intBitsToFloat(
                            (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                    | (data[r++] << 24));
                    M21 = Float.intBitsToFloat(
                            (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                    | (data[r++] << 24));
                    M22 = Float.intBitsToFloat(
                            (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                    | (data[r++] << 24));
                    Dx = Float.intBitsToFloat(
                            (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                    | (data[r++] << 24));
                    Dy = Float.intBitsToFloat(
                            (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                    | (data[r++] << 24));

                    // Shifts the translation by the bounds origin, so the bounds' top-left maps to
                    // 0. Example: bounds left 100 and Dx 150 give 50, before division by factor.
                    Dx = Dx - boundsRect.left;
                    Dy = Dy - boundsRect.top;

                    int tempRef = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);
                }

                break;
                case EMFRecord.EMR_SELECTOBJECT:
                {
                    // The int is widened to long with its sign, so a handle with its top bit set
                    // becomes negative here.
                    long ihObject = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);

                    if (ihObject > 32768)
                    {
                        ihObject = ihObject - 65535;
                    }
                    Log.i("Select Object", "ObjectType =" + ihObject);

                    paint.setAntiAlias(true);

                    // A masked handle equal to STOCK_OBJECT names a built-in object, handled below
                    // by colour alone; any other value goes to the object table.
                    if (((~0x7fffffff) & ihObject) == EMFStockObjectType.STOCK_OBJECT)
                    {
                        // stock object
                        paint.setStrokeWidth(1);

                        // Stock objects set only the colour and a 1 px stroke; the paint style is
                        // left as is, so fill or stroke from an earlier selection stays in effect.
                        if (ihObject == EMFStockObjectType.HOLLOW_BRUSH)
                        {
                            // The hollow brush changes nothing beyond the stroke width set above.
                            Log.i("Hollow Brush", "HollowBrush");
                        }
                        else if ((ihObject == EMFStockObjectType.BLACK_BRUSH) || (ihObject == EMFStockObjectType.DKGRAY_BRUSH) || (ihObject == EMFStockObjectType.GRAY_BRUSH)
                                || (ihObject == EMFStockObjectType.LTGRAY_BRUSH) || (ihObject == EMFStockObjectType.WHITE_BRUSH))        //Solid Brush
                        {
                            if (ihObject == EMFStockObjectType.BLACK_BRUSH)
                            {
                                paint.setColor(Color.BLACK);
                            }
                            else if (ihObject == EMFStockObjectType.DKGRAY_BRUSH)
                            {
                                paint.setColor(Color.DKGRAY);
                            }
                            else if (ihObject == EMFStockObjectType.GRAY_BRUSH)
                            {
                                paint.setColor(Color.GRAY);
                            }
                            else if (ihObject == EMFStockObjectType.LTGRAY_BRUSH)
                            {
                                paint.setColor(Color.LTGRAY);
                            }
                            else if (ihObject == EMFStockObjectType.WHITE_BRUSH)
                            {
                                paint.setColor(Color.WHITE);
                            }
                            else
                            {
                                paint.setColor(Color.BLACK);
                            }
                        }
                        else if ((ihObject == EMFStockObjectType.BLACK_PEN) || (ihObject == EMFStockObjectType.WHITE_PEN)) // black or white pen
                        {
                            if (ihObject == EMFStockObjectType.BLACK_PEN)
                            {
                                paint.setColor(Color.BLACK);
                            }
                            else
                            {
                                paint.setColor(Color.WHITE);
                            }
                        }
                    }
                    else
                    {
                        // Created objects are applied by passing the handle and paint to the table
                        // manager.
                        emfObjTableManager.selectObject((int)ihObject, paint);
                    }
                }
                break;

                case EMFRecord.EMR_CREATEBRUSHINDIRECT:
                {
                    Log.i("Create Brush", "Brush properties");
                    // Reads the handle, the style, four colour bytes and the hatch, in that order.
                    int ihBrush = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);

                    int iStyle = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);

                    // Packs red, green and blue into an opaque ARGB int.
                    int color = 0xFF000000 | (data[r++] & 0xFF) << 16;
                    color = color | (data[r++] & 0xFF) << 8;
                    color = color | (data[r++] & 0xFF);
                    int lastByte = (data[r++] & 0xFF);

                    int brushcolor = color | lastByte;

                    Log.w("COLOR [" + recordNumber + "]: ", "" + Integer.toHexString(brushcolor));

                    // tempBrushPaint always fills; style and hatch are read only to keep the
                    // cursor aligned.
                    tempBrushPaint.setColor(brushcolor);
                    tempBrushPaint.setStyle(Paint.Style.FILL);

                    int brushHatch = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);

                    // A copy is stored, so later records that change tempBrushPaint do not alter
                    // the stored brush.
                    emfObjTableManager.insertStockObject(ihBrush, MFGraphicsObjectType.STOCK_OBJ_BRUSH, new Paint(tempBrushPaint));

                }
                break;

                case EMFRecord.EMR_DELETEOBJECT:
                {
                    int ihObject = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);
                    // Frees the handle slot, so a later create record can reuse the number.
                    emfObjTableManager.removeStockObject(ihObject);
                }
                break;

                case EMFRecord.EMR_LINETO:
                {

                    float pointX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);
                    float pointY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);

                    float dpntX = pointX; // retain point value
                    float dpntY = pointY;

                    pointX = M11 * dpntX + M21 * dpntY + Dx;
                    pointY = M12 * dpntX + M22 * dpntY + Dy;

                    pointX = pointX / factor;
                    pointY = pointY / factor;

                    // Extends the open path from its current point; nothing is drawn until a fill
                    // or stroke path record.
                    thePath.lineTo(pointX, pointY);
                }
                break;

                case EMFRecord.EMR_BEGINPATH:
                {
                    // Starts a fresh path, dropping any earlier figures.
                    thePath = new Path();
                    thePath.reset();
                }
                break;

                case EMFRecord.EMR_ENDPATH:
                {
                    // Closes the current contour with a line back to its start.
                    thePath.close();
                }
                break;

                case EMFRecord.EMR_CLOSEFIGURE:
                {
                    // Only moves back to the last MOVETOEX point; no closing line is added.
                    thePath.moveTo(movetoexX, movetoexY);
                }
                break;

                case EMFRecord.EMR_FILLPATH:
                {
                    // The bounds are read only to advance the cursor. The whole path is drawn with
                    // the current paint, whose style decides between fill and outline.
                    int rbounds_left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int rbounds_top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int rbounds_right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int rbounds_bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    canvas.drawPath(thePath, paint);
                }
                break;

                case EMFRecord.EMR_STROKEPATH:
                {
                    int rbounds_left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int rbounds_top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int rbounds_right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int rbounds_bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    // For a 24-byte record the bounds fill the whole body, so this adds 0.
                    r += nSize - 24; // anything after the bounds

                    canvas.drawPath(thePath, paint);
                }
                break;


                case EMFRecord.EMR_COMMENT:
                    r += (nSize - 8);
                    break;


                case EMFRecord.EMR_POLYBEZIER16:
                case EMFRecord.EMR_POLYGON16:
                case EMFRecord.EMR_POLYLINE16:
                {
                    // The bounds are read only to move past them.
                    int bounds_left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    // Number of 16-bit point pairs that follow, four bytes per point.
                    int countPoints = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    Path aPath = new Path();
                    aPath.reset();

                    for (int i = 0; i < countPoints; i++)
                    {
                        // Each coordinate takes two bytes, read unsigned, then mapped to signed
                        // below.
                        float pointX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                        float pointY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                        if (pointY >= 32768) { // negative points
                            pointY = pointY - 65536;
                        }

                        // Two's complement done by hand: 65526 becomes -10.
                        if (pointX >= 32768) {
                            pointX = pointX - 65536;
                        }

                        float dpntX = pointX; // retain point value
                        float dpntY = pointY;

                        pointX = M11 * dpntX + M21 * dpntY + Dx;
                        pointY = M12 * dpntX + M22 * dpntY + Dy;

                        pointX = pointX / factor;
                        pointY = pointY / factor;

                        // The first point starts the figure and later points join it with straight
                        // lines, for the bezier variant too. The figure is drawn at once from its
                        // own path, leaving thePath untouched.
                        if (i == 0) {
                            aPath.moveTo(pointX, pointY);
                        } else {
                            aPath.lineTo(pointX, pointY);
                        }
                    }
                    canvas.drawPath(aPath, paint);
                }
                break;

                case EMFRecord.EMR_POLYPOLYGON16:
                {
                    int bounds_left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    // Reads the polygon count, then the total point count; one point count per
                    // polygon follows.
                    int NumberOfPolygons = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    int totalPoints = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    // Each per-polygon count takes 4 bytes, so more polygons than the remaining
                    // bytes divided by 4 cannot fit. Such a record is rejected before the array is
                    // allocated. Example: 10 bytes left allow at most 2.
                    if (NumberOfPolygons < 0 || NumberOfPolygons > (data.length - r) / 4)
                    {
                        throw new Exception("INVALID POLYGON COUNT");
                    }

                    // All point counts precede the points, so they are collected first.
                    int[] PolygonPointCount = new int[NumberOfPolygons];

                    for (int i = 0; i < NumberOfPolygons; i++)
                    {
                        PolygonPointCount[i] = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                                | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    }

                    Path aPath = new Path();
                    aPath.reset();

                    // Every polygon begins with moveTo, so the polygons become separate contours
                    // of one path, drawn in one call.
                    for (int i = 0; i < NumberOfPolygons; i++)
                    {
                        for (int k = 0; k < PolygonPointCount[i]; k++)
                        {
                            float pointX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                            float pointY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                            if (pointY >= 32768) { // negative points
                                pointY = pointY - 65536;
                            }

                            if (pointX >= 32768) {
                                pointX = pointX - 65536;
                            }

                            float dpntX = pointX; // retain point value
                            float dpntY = pointY;

                            pointX = M11 * dpntX + M21 * dpntY + Dx;
                            pointY = M12 * dpntX + M22 * dpntY + Dy;

                            pointX = pointX / factor;
                            pointY = pointY / factor;

                            if (k == 0) {
                                aPath.moveTo(pointX, pointY);
                            } else {
                                aPath.lineTo(pointX, pointY);
                            }
                        }
                    }
                    canvas.drawPath(aPath, paint);

                }
                break;

                case EMFRecord.EMR_POLYBEZIERTO16:
                {
                    int bounds_left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int bounds_bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    int countPoints = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    // Points are appended to thePath from its current point with straight lines,
                    // so this record continues the open path instead of drawing on its own.
                    for (int i = 0; i < countPoints; i++)
                    {
                        float pointX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                        float pointY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                        if (pointY >= 32768) { // negative points
                            pointY = pointY - 65536;
                        }

                        if (pointX >= 32768) {
                            pointX = pointX - 65536;
                        }
                        float dpntX = pointX; // retain point value
                        float dpntY = pointY;

                        pointX = M11 * dpntX + M21 * dpntY + Dx;
                        pointY = M12 * dpntX + M22 * dpntY + Dy;

                        pointX = pointX / factor;
                        pointY = pointY / factor;

                        thePath.lineTo(pointX, pointY);
                    }
                }
                break;

                case EMFRecord.EMR_EXTCREATEPEN:
                {
                    // Fields are read in this order: handle, four ints left unused, style, width,
                    // a value kept as penHeight, colour bytes, then three more ints.
                    int ihPen = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int unknownUsuallyZero1 = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int unknownUsuallyZero2 = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int unknownUsuallyZero3 = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int unknownUsuallyZero4 = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    int penStyle = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int penWidth = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
                    int penHeight = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    Log.i("Create Pen", "line propertiesPEN WIDTH =" + penWidth);
                    // Width stays in picture units; unlike points, it is not divided by factor.
                    tempPenPaint.setStrokeWidth(penWidth);
                    // Clears any dash left by an earlier pen, since tempPenPaint is shared across
                    // records.
                    tempPenPaint.setPathEffect(null);

                    // Every dash-like style maps to one pattern; any other style, solid included,
                    // strokes a plain line.
                    switch (penStyle & EMFPenStyle.U_PS_STYLE_MASK)
                    {
                        case EMFPenStyle.PS_SOLID:
                            tempPenPaint.setStyle(Paint.Style.STROKE);
                            break;
                        case EMFPenStyle.PS_DASH:
                        case EMFPenStyle.PS_DOT:
                        case EMFPenStyle.PS_DASHDOT:
                        case EMFPenStyle.PS_DASHDOTDOT:
                        {
                            // create a dashed-line effect
                            DashPathEffect dashPE = new DashPathEffect(new float[] { 50, 20 }, 0);
                            // The same 50 on, 20 off pattern, starting at phase 0, is used for
                            // every dashed style.
                            tempPenPaint.setPathEffect(dashPE);
                            Log.i("Create Pen", "Set dash line properties");
                            tempPenPaint.setStyle(Paint.Style.STROKE);
                        }
                        break;
                        default:
                        {
                            Log.i("Create Pen", "Set Solid line properties");
                            tempPenPaint.setStyle(Paint.Style.STROKE);
                        }
                    }

                    // Cap or join bits that match no case leave tempPenPaint's earlier cap or join
                    // in place, which may come from a previous pen.
                    switch (penStyle & EMFPenStyle.U_PS_ENDCAP_MASK)
                    {
                        case EMFPenStyle.PS_ENDCAP_ROUND:
                            tempPenPaint.setStrokeCap(Paint.Cap.ROUND);
                            break;
                        case EMFPenStyle.PS_ENDCAP_SQUARE:
                            tempPenPaint.setStrokeCap(Paint.Cap.SQUARE);
                            break;
                        case EMFPenStyle.PS_ENDCAP_FLAT:
                            tempPenPaint.setStrokeCap(Paint.Cap.BUTT);
                            break;
                        default:
                            break;
                    }

                    switch (penStyle & EMFPenStyle.U_PS_JOIN_MASK)
                    {
                        case EMFPenStyle.PS_JOIN_ROUND:
                            tempPenPaint.setStrokeJoin(Paint.Join.ROUND);
                            break;
                        case EMFPenStyle.PS_JOIN_BEVEL:
                            tempPenPaint.setStrokeJoin(Paint.Join.BEVEL);
                            break;
                        case EMFPenStyle.PS_JOIN_MITER:
                            tempPenPaint.setStrokeJoin(Paint.Join.MITER);
                            break;
                        default:
                            break;
                    }
                    // Colour bytes come as red, green, blue, then a fourth byte that is read but
                    // not used; alpha is fixed at 255.
                    short red = (short) (data[r++] & 0xFF);
                    short green = (short) (data[r++] & 0xFF);
                    short blue = (short) (data[r++] & 0xFF);
                    short alpha = (short) (data[r++] & 0xFF);

                    int tempColor = Color.argb(255, red, green, blue);
                    tempPenPaint.setColor(tempColor);

                    Log.i("COLOR [" + recordNumber + "] NN: ", "" + Integer.toHexString(tempColor));
                    Log.i("PEN COLOR ", "Color =" + tempColor);

                    int nidx = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24) | 0xFF000000;

                    int usercolor = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    int entryCount = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)
                            | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);

                    // Stored as a copy under ihPen; it reaches paint only when a SELECTOBJECT
                    // names that handle.
                    emfObjTableManager.insertStockObject(ihPen, MFGraphicsObjectType.STOCK_OBJ_PEN, new Paint(tempPenPaint));

                }
                break;

                default:
                {
                    // Records without a case are skipped whole using their size.
                    r += (nSize - 8);
                }
                break;
            }


            // Reads the next type; the top of the loop then reads its size.
            record = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                    | (data[r++] << 24);
            // recordNumber only labels log lines.
            recordNumber++;
        }
    }

    /**
     * Plays a WMF picture onto a button canvas. A 22-byte placeable header and an 18-byte metafile
     * header come first. Then come records, each with a 4-byte size counted in 16-bit words and a
     * 2-byte function; the size includes those 6 bytes. Pen and brush records write straight into
     * one paint, text uses its own textPaint, and line records work through a shared path.
     */
    private void drawWMF(Canvas canvas, int width, int height, byte[] data) throws Exception
    {
        int r = 0;
        // Transform
        float M11 = 1;
        // The transform stays at identity throughout this method; no record here changes it.
        float M12 = 0;
        float M21 = 0;
        float M22 = 1;
        float Dx = 0;
        float Dy = 0;
        int windowOrgY = 0;

        Paint paint = new Paint();
        Paint textPaint = new Paint();
        int recordNumber = 0;

        // Holds only the current point between line records; each LINETO draws and then resets it.
        Path globalPath = new Path();
        globalPath.reset();

        int magicKey = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);

        // The first int must equal this fixed key, otherwise the data is rejected as not WMF.
        if (magicKey != 0x9ac6cdd7)
        {
            throw new Exception("IS NOT WMF");
        }

        //handle, unused
        int handle = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        // Bounds are 16-bit values read unsigned, unlike point coordinates.
        int left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

        Rect boundsRect = new Rect(left, top, right, bottom);

        float factorx = (float) boundsRect.width() / width;
        // One scale for both axes, from the height; a later SETWINDOWEXT replaces it. Example:
        // bounds height 1000 on a 50 px tall button gives 20.
        float factor = (float) boundsRect.height() / height;

        int fileinch = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

        //reserved
        r += 4;

        //checksum
        r += 2;

        // META_HEADER
        int type = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int headerSize = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int version = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int sizeLow = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int sizeHigh = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int numberOfObjects = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        int maxRecord = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);
        int numberOfMembers = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
        //end header
        Log.i("numberOfObjects", "numberOfObjects =" + numberOfObjects);

        // Table sized by the header's object count; create records register their kind here.
        WmfObjManager objectMgr = new WmfObjManager(numberOfObjects);

        // Size of the first record in 16-bit words, read before the loop; the end of each pass
        // reads the next size.
        int nSize = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                | (data[r++] << 24);

        int record = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

        // Stops as soon as the EOF function is read.
        while (record != WMFRecord.META_EOF)
        { // end of file
            switch (record)
            {
                case WMFRecord.META_EOF:
                    canvas.drawPath(globalPath, paint);
                    break;

                case WMFRecord.META_SELECTOBJECT:
                {
                    int object = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    Log.i("Select Object", "ObjectType =" + object);
                    if (object > 32768)
                    {
                        object = object - 65535;
                    }
                }
                break;

                case WMFRecord.META_DELETEOBJECT:
                {
                    // Deletion is only logged; paint keeps its settings.
                    int object = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    Log.i("WMF RECORD", "WMF RECORD - DELETE OBJECT =" + object);
                }
                break;

                case WMFRecord.META_SETTEXTCOLOR:
                {
                    short red = (short) (data[r++] & 0xFF);
                    short green = (short) (data[r++] & 0xFF);
                    short blue = (short) (data[r++] & 0xFF);
                    short alpha = (short) (data[r++] & 0xFF);

                    // The fourth byte is ignored, so text is always opaque.
                    int tempColor = Color.argb(255, red, green, blue);

                    textPaint.setColor(tempColor);
                }
                break;

                case WMFRecord.META_SETWINDOWORG:
                {
                    windowOrgY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int windowOrgX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                }
                break;

                case WMFRecord.META_SETWINDOWEXT:
                {
                    // The y extent comes first, then x, the same y-before-x order the point
                    // records use.
                    int windowExtY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int windowExtX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                    // Replaces the header-derived factor for every later record. Example: an
                    // extent of 1000 on a height of 50 gives 20, so y 400 maps to 20.
                    factor = (float) windowExtY / height;
                }
                break;

                case WMFRecord.META_LINETO:
                {
                    // Parameters are stored y first, then x; 16-bit values at 32768 and above are
                    // negative.
                    float y = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    float x = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                    if (y >= 32768) {
                        y = y - 65536;
                    }

                    if (x >= 32768) {
                        x = x - 65536;
                    }

                    x = x / factor;
                    y = y / factor;
                    // Each segment is drawn at once with the current paint. The path is then reset
                    // and moved to the end point, so the next segment starts here and no segment
                    // is drawn twice.
                    globalPath.lineTo(x, y);
                    canvas.drawPath(globalPath, paint);
                    globalPath.reset();
                    globalPath.moveTo(x, y);
                }
                break;

                case WMFRecord.META_MOVETO:
                {
                    float y = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    float x = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                    if (y >= 32768) {
                        y = y - 65536;
                    }

                    if (x >= 32768) {
                        x = x - 65536;
                    }

                    x = x / factor;
                    y = y / factor;
                    // Only sets the start of the next segment; nothing is drawn.
                    globalPath.moveTo(x, y);
                }
                break;

                case WMFRecord.META_CREATEPENINDIRECT:
                {
                    Log.i("WMF RECORD", "WMF RECORD -META_CREATE PEN INDIRECT =");

                    // The style word is kept as a short; its cap and join bits are tested below.
                    short penStyle = (short) ((data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF));
                    objectMgr.insertGetStockObject(MFGraphicsObjectType.STOCK_OBJ_PEN);
                    // Width is scaled like coordinates, then truncated. Example: width 40 with
                    // factor 20 gives 2, while 39 gives 1.
                    int penWidth = (int) (((data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF)) / factor);

                    // Cap and join go straight into paint; bits matching no case leave the earlier
                    // setting.
                    switch (penStyle & WmfPenStyle.U_PS_ENDCAP_MASK)
                    {
                        case WmfPenStyle.PS_ENDCAP_ROUND:
                            paint.setStrokeCap(Paint.Cap.ROUND);
                            break;
                        case WmfPenStyle.PS_ENDCAP_SQUARE:
                            paint.setStrokeCap(Paint.Cap.SQUARE);
                            break;
                        case WmfPenStyle.PS_ENDCAP_FLAT:
                            paint.setStrokeCap(Paint.Cap.BUTT);
                            break;
                        default:
                            break;
                    }

                    switch (penStyle & WmfPenStyle.U_PS_JOIN_MASK)
                    {
                        case WmfPenStyle.PS_JOIN_ROUND:
                            paint.setStrokeJoin(Paint.Join.ROUND);
                            break;
                        case WmfPenStyle.PS_JOIN_BEVEL:
                            paint.setStrokeJoin(Paint.Join.BEVEL);
                            break;
                        case WmfPenStyle.PS_JOIN_MITER:
                            paint.setStrokeJoin(Paint.Join.MITER);
                            break;
                        default:
                            break;
                    }

                    // unused y part of the pen width
                    r += 2;

                    //read color ref
                    short red = (short) (data[r++] & 0xFF);
                    short green = (short) (data[r++] & 0xFF);
                    short blue = (short) (data[r++] & 0xFF);
                    short alpha = (short) (data[r++] & 0xFF);

                    int tempColor = Color.argb(255, red, green, blue);
                    // Pen records change the shared paint at once: opaque colour, outline style
                    // and scaled width. A later brush record overwrites all three.
                    paint.setColor(tempColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(penWidth);
                }
                break;

                case WMFRecord.META_CREATEFONTINDIRECT:
                {
                    // Only the slot is registered; the font fields are skipped, so text keeps
                    // textPaint's default size and face.
                    objectMgr.insertGetStockObject(MFGraphicsObjectType.STOCK_OBJ_FONT);

                    Log.i("WMF RECORD", "WMF RECORD - META_CREATE FONT INDIRECT OBJECT =");

                    // Skips the body of (nSize - 3) * 2 bytes, since 3 words hold the size and
                    // function. Example: nSize 28 skips 50 bytes.
                    r += (nSize - 3) * 2;
                }
                break;

                case WMFRecord.META_CREATEBRUSHINDIRECT:
                {
                    Log.i("WMF RECORD", "WMF RECORD - META_CREAT EBRUSH INDIRECT =");

                    int brushStyle = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                    // Colour bytes come as red, green, blue, then a fourth byte shifted to the
                    // top. ORing in 0xFF000000 makes the result opaque whatever that byte holds.
                    int color = (data[r++] & 0xFF) << 16;
                    color = color | (data[r++] & 0xFF) << 8;
                    color = color | (data[r++] & 0xFF);
                    color = color | (data[r++] << 24) | 0xFF000000;

                    int brushHatch = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                    objectMgr.insertGetStockObject(MFGraphicsObjectType.STOCK_OBJ_BRUSH);

                    paint.setColor(color);
                    // Switches paint to filling for every shape drawn after this record.
                    paint.setStrokeWidth(0);
                    paint.setStyle(Paint.Style.FILL);
                }
                break;

                case WMFRecord.META_POLYGON:
                case WMFRecord.META_POLYLINE:
                {
                    // A 16-bit point count, then x and y as 16-bit pairs.
                    int countPoints = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                    Path aPath = new Path();
                    aPath.reset();

                    for (int pointIndex = 0; pointIndex < countPoints; pointIndex++)
                    {
                        float pointX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                        float pointY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                        if (pointY >= 32768)
                        {
                            pointY = pointY - 65536;
                        }

                        if (pointX >= 32768)
                        {
                            pointX = pointX - 65536;
                        }

                        float dpntX = pointX;
                        float dpntY = pointY;

                        // With the identity transform the point is unchanged; the int cast would
                        // matter only for a non-integer result.
                        pointX = (int) (M11 * dpntX + M21 * dpntY + Dx);
                        pointY = (int) (M12 * dpntX + M22 * dpntY + Dy);

                        // Example: (300, -10) with factor 20 gives (15, -0.5).
                        pointX = pointX / factor;
                        pointY = pointY / factor;

                        if (pointIndex == 0)
                        {
                            aPath.moveTo(pointX, pointY);
                        }
                        else
                        {
                            aPath.lineTo(pointX, pointY);
                        }
                    }
                    // Polygons and polylines are drawn the same way; whether the shape is filled
                    // depends on paint's current style.
                    canvas.drawPath(aPath, paint);
                }
                break;

                case WMFRecord.META_ELLIPSE:
                {
                    // Corners come bottom, right, top, left and are read unsigned; they reuse the
                    // header's locals.
                    bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                    // Scaled and truncated to whole pixels. Example: 105 with factor 20 gives 5.
                    bottom = (int) (bottom / factor);
                    right = (int) (right / factor);
                    top = (int) (top / factor);
                    left = (int) (left / factor);

                    // Fill or outline depends on the style the last brush or pen record left in
                    // paint.
                    canvas.drawOval(new RectF(left, top, right, bottom), paint);
                }
                break;

                case WMFRecord.META_RECTANGLE:
                {
                    bottom = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    right = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    top = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    left = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                    bottom = (int) (bottom / factor);
                    right = (int) (right / factor);
                    top = (int) (top / factor);
                    left = (int) (left / factor);

                    canvas.drawRect(left, top, right, bottom, paint);
                }
                break;

                case WMFRecord.META_POLYPOLYGON:
                {
                    // Here the polygon count and each point count are 16-bit, and all points
                    // follow the counts.
                    int NumberOfPolygons = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int[] PolygonPointCount = new int[NumberOfPolygons];

                    for (int i = 0; i < NumberOfPolygons; i++)
                    {
                        PolygonPointCount[i] = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    }

                    Path aPath = new Path();
                    aPath.reset();

                    // Each polygon starts a new contour with moveTo; all are drawn in one call.
                    for (int i = 0; i < NumberOfPolygons; i++)
                    {
                        for (int k = 0; k < PolygonPointCount[i]; k++)
                        {
                            float pointX = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                            float pointY = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);

                            if (pointY >= 32768)
                            {
                                pointY = pointY - 65536;
                            }

                            if (pointX >= 32768)
                            {
                                pointX = pointX - 65536;
                            }

                            float dpntX = pointX;
                            float dpntY = pointY;

                            pointX = (int) (M11 * dpntX + M21 * dpntY + Dx);
                            pointY = (int) (M12 * dpntX + M22 * dpntY + Dy);

                            pointX = pointX / factor;
                            pointY = pointY / factor;

                            if (k == 0)
                            {
                                aPath.moveTo(pointX, pointY);
                            }
                            else
                            {
                                aPath.lineTo(pointX, pointY);
                            }
                        }
                    }
                    canvas.drawPath(aPath, paint);
                }
                break;

                case WMFRecord.META_EXTTEXTOUT:
                {
                    // r already sits 6 bytes past the record start, so r - 6 is the start and
                    // nSize * 2 bytes is the length. Example: a record starting at 100 with nSize
                    // 12 ends at 124.
                    int recordEnd = r - 6 + nSize * 2;
                    // Position y comes first, then x, read unsigned and scaled like other
                    // coordinates.
                    float yPos = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    float xPos = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    xPos = xPos / factor;
                    yPos = yPos / factor;

                    // Character count, then option flags.
                    int nCount = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int opt = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    if ((opt & 0x0006) != 0) // ETO_OPAQUE or ETO_CLIPPED: a rectangle before the string
                    {
                        r += 8;
                    }
                    StringBuffer rbuffer = new StringBuffer();
                    for (int i = 0; i < nCount; i++)
                    {
                        // One byte per character, mapped straight to a char, so only codes up to
                        // 255 come through.
                        char c = (char) (data[r++] & 0xFF);
                        rbuffer.append(c);
                    }
                    canvas.drawText(rbuffer.toString(), xPos, yPos, textPaint);

                    // Jumping to the computed end skips whatever follows the characters in the
                    // record.
                    r = recordEnd;
                }
                break;

                case WMFRecord.META_DIBSTRETCHBLT:
                {
                    int bytesUsed = 6;
                    // The raster operation and the eight 16-bit source and destination fields are
                    // read only to advance; the image is drawn over the whole canvas below.
                    int rasterOperation = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);
                    bytesUsed += 4;
                    int srcHeight = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int srcWidth = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int ySrc = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int xSrc = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int destHeight = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int destWidth = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int yDest = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    int xDest = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    bytesUsed += 16;

                    // record without bitmap
                    if (nSize == (record >> 8) + 3)
                    {
                        // When the size equals this value the record holds no bitmap, and leaving
                        // the switch here sends the loop to the next record.
                        break;
                    }

                    int bmpCompression = -1;
                    int bmpImageSize = -1;
                    int bmpXPelsPerMeter = -1;

                    int bitmapheaderSize = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                            | (data[r++] << 24);
                    int bmpWidth;
                    int bmpHeight;
                    int bmpPlanes;
                    int bmpBitCount;
                    // A header size of 12 selects the short header with 16-bit fields; any other
                    // size is read as the longer form with 32-bit width and height.
                    if (bitmapheaderSize == 12)
                    {
                        // BITMAPCOREHEADER
                        bmpWidth = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                        bmpHeight = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                        bmpPlanes = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                        bmpBitCount = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                    }
                    else
                    {
                        // BITMAPINFOHEADER
                        bmpWidth = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                | (data[r++] << 24);
                        bmpHeight = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                | (data[r++] << 24);
                        bmpPlanes = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                        bmpBitCount = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
                        bmpCompression = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                | (data[r++] << 24);
                        bmpImageSize = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                | (data[r++] << 24);
                        bmpXPelsPerMeter = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                | (data[r++] << 24);
                        int bmpYPelsPerMeter = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                | (data[r++] << 24);
                        int bmpColorUsed = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                | (data[r++] << 24);
                        int bmpColorImportant = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF)
                                | (data[r++] << 24);
                    }

                    int bmpDataSize;
                    // Compressed data takes its size from the header's image size. Compression 0,
                    // 3 and 11, and the short header, use the computed size instead. Example:
                    // width 10 at 4 bits is 40 bits per row, rounded up to 64 bits, so 8 bytes per
                    // row; with height 6 that makes 48 bytes.
                    if (bitmapheaderSize != 12 && bmpCompression != 0 && bmpCompression != 3 && bmpCompression != 11)
                    {
                        bmpDataSize = bmpImageSize;
                    }
                    else
                    {
                        // rows padded to 4 bytes
                        bmpDataSize = ((bmpWidth * bmpPlanes * bmpBitCount + 31) & ~31) / 8 * Math.abs(bmpHeight);
                    }

                    Log.i("BMP ",
                            "bmpCompression =" + bmpCompression + "bmpImageSize =" + bmpImageSize
                            + "bmpXPelsPerMeter =" + bmpXPelsPerMeter);

                    // Only 4-bit images get a colour table and written pixels; for other depths
                    // the data is stepped over and no pixels are written.
                    ArrayList<Integer> colorTable = null;
                    int offsetWidth = 0;

                    try
                    {
                        switch (bmpBitCount)
                        {
                            case 4:
                            {
                                colorTable = new ArrayList<>(16);
                                // Sixteen palette entries, in blue, green, red, reserved order,
                                // become opaque ARGB values.
                                for (int nindex = 0; nindex < 16; nindex++)
                                {
                                    int blue = data[r++] & 0xFF;
                                    int green = data[r++] & 0xFF;
                                    int red = data[r++] & 0xFF;
                                    short alpha = (short) (data[r++] & 0xFF);
                                    colorTable.add(Color.argb(255, red, green, blue));
                                }

                                // Two pixels per byte. The side is grown to an even value at least
                                // the square root of the pixel count. Example: width 6 with 48
                                // data bytes gives 96 values; ceil(sqrt(96)) = 10, already even,
                                // so 4 is added to width and height.
                                double totalColorValues = bmpDataSize * 2;
                                int ceiledWidth = (int) Math.ceil(Math.sqrt(totalColorValues));
                                ceiledWidth += ceiledWidth % 2 == 0 ? 0 : 1;
                                if (ceiledWidth > bmpWidth)
                                {
                                    offsetWidth = ceiledWidth - bmpWidth;
                                }
                                else
                                {
                                    offsetWidth = 0;
                                }
                            }
                            break;

                            default:
                                break;
                        }

                        Log.i("BMP Data Size = ", " Size of BMP data =" + bmpDataSize);
                        // Width and height grow by the same amount, so the earlier example becomes
                        // 10 by 16.
                        bmpWidth += offsetWidth;
                        bmpHeight += offsetWidth;

                        // Rejects a size that is not positive, an ARGB buffer that would overflow
                        // an int, or data that would run past the array. The throw lands in the
                        // catch below, which logs it.
                        if (bmpWidth <= 0 || bmpHeight <= 0 || (long) bmpWidth * bmpHeight * 4 > Integer.MAX_VALUE
                                || bmpDataSize < 0 || bmpDataSize > data.length - r)
                        {
                            throw new Exception("INVALID BITMAP SIZE");
                        }

                        // Four bytes per pixel, filled in reading order from the start of the
                        // buffer.
                        byte[] bmpData = new byte[bmpWidth * bmpHeight * 4];
                        ByteBuffer bmpbuffer = ByteBuffer.wrap(bmpData);

                        int index = 0;
                        while (index < bmpDataSize)
                        {
                            // two 4 bit color indices per byte
                            byte colorIndex1 = (byte) ((data[r] >> 4) & 0xF);
                            // The high nibble is the first pixel of the pair and is written first.
                            byte colorIndex2 = (byte) (data[r] & 0xF);
                            if (colorTable != null && colorTable.size() > 0)
                            {
                                if (colorIndex1 < colorTable.size() && colorIndex1 >= 0)
                                {
                                    bmpbuffer.putInt(colorTable.get(colorIndex1));
                                }
                                if (colorIndex2 < colorTable.size() && colorIndex2 >= 0)
                                {
                                    bmpbuffer.putInt(colorTable.get(colorIndex2));
                                }
                            }
                            index++;
                            // r advances by bmpDataSize bytes whether or not a colour table
                            // exists.
                            r++;
                        }

                        Bitmap bmpSource = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                        int[] bmpPixels = new int[bmpWidth * bmpHeight];
                        ByteBuffer.wrap(bmpbuffer.array()).asIntBuffer().get(bmpPixels); // the ARGB ints put above
                        bmpSource.setPixels(bmpPixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
                        // The source is stretched over the whole button canvas.
                        canvas.drawBitmap(bmpSource, new Rect(0, 0, bmpWidth, bmpHeight),
                                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                    }
                    catch (Exception e)
                    {
                        Log.e("FAIL", "Butffer overflow ");
                        Log.e("EXCEPT", "" + e);
                    }
                }
                break;

                default:
                {
                    Log.e("WMF (" + recordNumber + ")", WMFRecord.getName(record) + " (" + record + ") unhandled");
                    // Skips the record like the other cases do. The 5000 check counts all records
                    // but runs only here, so it ends a stream that keeps producing unhandled
                    // records.
                    r += (nSize - 3) * 2;// skip record
                    if (recordNumber > 5000)
                    {
                        throw new Exception("NOT GOOD");
                    }
                }
                break;
            }

            // Reads the next record's size and function; the loop test handles EOF.
            nSize = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF) | ((data[r++] << 16) & 0xFFFFFF) | (data[r++] << 24);
            record = (data[r++] & 0xFF) | ((data[r++] << 8) & 0xFFFF);
            recordNumber++;
            Log.e("WMF (" + recordNumber + ")", WMFRecord.getName(record) + " (" + record + ")");
        }
    }

    /**
     * Drops the cached bitmap; entries and buttons stay, so getBitmap can render again.
     */
    public void dispose()
    {
        mBitmap = null;
    }

    /**
     * Renders on demand after dispose, from the stored entries and button list.
     */
    public Bitmap getBitmap() throws Exception
    {
        if (mBitmap == null)
        {
            makeBitmap();
        }
        return mBitmap;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect later renders.
     */
    public ArrayList<DeviceButtonDesc> getDeviceButtonDescArray()
    {
        return mButtons;
    }

    /**
     * Left edge of the display rectangle read from SCRN.
     */
    public int getScreenOffsetX()
    {
        return mDisplayRect.left;
    }

    public int getScreenOffsetY()
    {
        return mDisplayRect.top;
    }

    /**
     * Little-endian int from the first four bytes. Example: {0x20, 0, 0, 0} gives 32, and {0, 0,
     * 0, 0x80} gives Integer.MIN_VALUE.
     */
    private int byteArrayToInt(byte[] b)
    {
        return (b[0] & 0xFF) | ((b[1] << 8) & 0xFFFF) | ((b[2] << 16) & 0xFFFFFF) | (b[3] << 24);
    }

    /**
     * Width of the device rectangle, equal to the rendered bitmap's width.
     */
    public int getDeviceWidth()
    {
        return mDeviceRect.width();
    }

    public int getDeviceHeight()
    {
        return mDeviceRect.height();
    }

    /**
     * Writes bmpSource as a JPEG at quality 100 into a subfolder of the shared pictures directory,
     * overwriting the same file on each call; JPEG keeps no alpha.
     */
    public void saveToDisk(Bitmap bmpSource)
    {
        File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File smartClientPictureFolder = new File(pictureFolder, "SmartClient");
        // The mkdir result is not checked; an existing folder is fine.
        smartClientPictureFolder.mkdir();

        String filename = "tempImage.jpeg";
        File f = new File(smartClientPictureFolder, filename);
        FileOutputStream outputStream = null;

        try
        {
            outputStream = new FileOutputStream(f.getAbsolutePath());

            try
            {
                bmpSource.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();

            }
            catch (Exception e)
            {
                // Failures are printed and not rethrown.
                e.printStackTrace();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
