/*
 * Turns byte arrays into gzip or zlib data and back, all in memory, and encodes images as JPEG or
 * PNG bytes. Each method builds its own streams around the array it is given and shares no state
 * with the others, so calls need no order. zip pairs with unzip and compress(byte[]) pairs with
 * decompress; gzip and zlib differ in header and trailer, so data from one pair cannot be read by
 * the other. On failure the gzip and image methods print the stack trace and return null, while
 * the zlib pair return their input.
 */
package com.quaviro.common.file;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class GZipUtil {

    private static ImageWriter   tempWriter = null;
    private static ImageWriteParam tempParam = null;

    /**
     * Gzips the whole array in one write. An IOException gives null; a null array throws
     * NullPointerException when its length is read, since only IOException is caught.
     */
    public static byte[] zip(byte[] unzippedBytes) {
        byte[] zippedBytes = null;
        GZIPOutputStream gzos = null;
        byte[] buffer = new byte[1024];

        try {
            ByteArrayOutputStream baos =
                    new ByteArrayOutputStream(unzippedBytes.length);
            gzos = new GZIPOutputStream(baos);
            gzos.write(unzippedBytes);
            // The gzip trailer is only written on finish, so finish before reading the bytes
            gzos.finish();
            zippedBytes = baos.toByteArray();
            baos.close();
            gzos.close();
            System.out.println("Done");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return zippedBytes;
    }

    /**
     * Reads the decompressed stream at most 1024 bytes per read until read returns -1 and gathers
     * the chunks, so the output size need not be known in advance. Input without a gzip header
     * makes the GZIPInputStream constructor throw an IOException, and the method returns null.
     */
    public static byte[] unzip(byte[] zippedBytes) {
        byte[] unzippedBytes = null;
        byte[] buffer = new byte[1024];
        try {
            GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(zippedBytes));
            int len;
            ByteArrayOutputStream  out = new ByteArrayOutputStream();
            while ((len = gzis.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            unzippedBytes = out.toByteArray();
            out.close();
            gzis.close();
            out.close();
            System.out.println("Done");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return unzippedBytes;
    }

    /**
     * Deflates into zlib format at the default level. Null or empty input gives an empty array
     * rather than a compressed empty stream, and decompress maps that empty array back to an empty
     * array.
     */
    public static byte[] compress(byte[] data) {
        try {
            if (data == null || data.length == 0) {
                return new byte[0];
            } else {
                try (ByteArrayOutputStream out = new ByteArrayOutputStream(data.length)) {
                    Deflater deflater = new Deflater();
                    deflater.setInput(data);
                    // finish marks the end of input; without it finished() never turns true and
                    // the loop below would keep calling deflate, which returns 0 while it waits
                    // for more input.
                    deflater.finish();
                    byte[] buffer = new byte[1024];  // you can increase this to speed it up
                    // Each pass drains up to 1024 compressed bytes, so 2500 bytes of output would
                    // come out in passes of 1024, 1024 and 452.
                    while (!deflater.finished()) {
                        int count = deflater.deflate(buffer);
                        out.write(buffer, 0, count);
                    }
                    return out.toByteArray();
                }
            }
        } catch (IOException e) {
            System.err.println("Compression failed! Returning the original data...");
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Expects zlib data as produced by compress(byte[]). Null or empty input gives an empty array.
     * On a format error or truncated data the input is returned unchanged.
     */
    public static byte[] decompress(byte[] data) {
        try {
            if (data == null || data.length == 0) {
                return new byte[0];
            }

            // The inflater reads all its input from this one array; the loop stops at the end of
            // the zlib stream, so any bytes after that end are ignored.
            Inflater inflater = new Inflater();
            inflater.setInput(data);

            try (ByteArrayOutputStream out = new ByteArrayOutputStream(data.length)) {
                byte[] buffer = new byte[1024];  // you can increase this to speed it up
                while (!inflater.finished()) {

                    int count = inflater.inflate(buffer);
                    // truncated data: the inflater waits for input that never comes
                    if (count == 0 && inflater.needsInput()) {
                        throw new DataFormatException("zlib data ends early");
                    }
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
        } catch (IOException | DataFormatException e) {
            System.err.println("Decompression failed! Returning the compressed data...");
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Encodes the image at JPEG quality 0.1. Returns null if reading the file fails or it holds no
     * readable image.
     */
    public static byte[] compress(File file) {
        BufferedImage anImage = null;
        byte[] compressedBytes = null;
        try {
            anImage = ImageIO.read(file);
            // An IOException from the JPEG encoding is caught by the same handler, so it also
            // yields null.
            compressedBytes = anImage == null ? null : compress(anImage,0.1F);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return compressedBytes;
    }

    /**
     * Encodes the image as JPEG at the given quality, which ImageWriteParam takes in the range 0
     * to 1: lower values give smaller, coarser output, and values outside that range make
     * setCompressionQuality throw IllegalArgumentException. Errors while writing reach the caller
     * as IOException.
     */
    public static byte[] compress(BufferedImage anImage, float compressionRatio) throws IOException {
        ImageOutputStream tempImageOut = null;
        byte[] encodedImage = null;
        // This local writer hides the static field of the same name, so the field is left
        // untouched.
        ImageWriter tempWriter = null;
        try {
            // Takes the first writer registered for image/jpeg; next() throws
            // NoSuchElementException if none is registered.
            tempWriter = ImageIO.getImageWritersByMIMEType("image/jpeg").next();
            ImageWriteParam tempParam = tempWriter.getDefaultWriteParam();
            // Explicit mode must be set first, or setCompressionQuality throws
            // IllegalStateException.
            tempParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            tempParam.setCompressionQuality(compressionRatio);
            ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
            tempImageOut = new MemoryCacheImageOutputStream(tempBuffer);
            tempWriter.setOutput(tempImageOut);
            tempWriter.write(null, new IIOImage(anImage, null, null), tempParam);
            // The memory-cached stream holds written bytes until it is flushed, so the flush comes
            // before tempBuffer is read.
            tempImageOut.flush();
            encodedImage = tempBuffer.toByteArray();
        }finally {
            if (tempWriter!=null){
                tempWriter.dispose();
            }
            if (tempImageOut!=null){
                tempImageOut.close();
            }
        }
        return encodedImage;
    }

    /**
     * Encodes the image as lossless PNG, unlike the JPEG path above; an IOException gives null.
     */
    public static byte[] toByteArray(BufferedImage anImage) {
        byte[] imageInByte = null;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(anImage, "png", baos);
            baos.flush();
            imageInByte = baos.toByteArray();
            baos.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return imageInByte;
    }
}
