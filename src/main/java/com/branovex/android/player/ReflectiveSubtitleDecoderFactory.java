/*
 * Maps a subtitle Format's MIME type to a decoder class name, loads that class through the owning
 * component's class loader, and instantiates it by reflection. supportsFormat and createDecoder
 * both go through findDecoderClass, so a format reported as supported always resolves to a
 * loadable SubtitleDecoder class. createDecoder then tries a public constructor that takes a List
 * of initialization data, and falls back to a public no-argument one.
 */
package com.branovex.android.player;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.util.MimeTypes;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subtitle decoder factory that looks the decoder class of a format up by its MIME type and
 * creates it by reflection, so a format is supported only when its decoder is on the class path.
 * Decoders take the format's initialization data when they have such a constructor.
 */
final class ReflectiveSubtitleDecoderFactory implements SubtitleDecoderFactory {

    private static final String TAG = "SubtitleDecoderFactory";
    private static final String TEXT_PACKAGE = "com.google.android.exoplayer2.text.";

    /**
     * The map is filled once in the static initializer and only read afterwards. A MIME type
     * missing from it is never supported, even if a matching decoder class is on the class path.
     */
    private static final Map<String, String> decoderClassNames = new HashMap<>();

    static {
        decoderClassNames.put(MimeTypes.TEXT_VTT, TEXT_PACKAGE + "webvtt.WebvttDecoder");
        decoderClassNames.put(MimeTypes.APPLICATION_MP4VTT, TEXT_PACKAGE + "webvtt.Mp4WebvttDecoder");
        decoderClassNames.put(MimeTypes.APPLICATION_TTML, TEXT_PACKAGE + "ttml.TtmlDecoder");
        decoderClassNames.put(MimeTypes.APPLICATION_SUBRIP, TEXT_PACKAGE + "subrip.SubripDecoder");
        decoderClassNames.put(MimeTypes.TEXT_SSA, TEXT_PACKAGE + "ssa.SsaDecoder");
        decoderClassNames.put(MimeTypes.APPLICATION_PGS, TEXT_PACKAGE + "pgs.PgsDecoder");
        decoderClassNames.put(MimeTypes.APPLICATION_DVBSUBS, TEXT_PACKAGE + "dvb.DvbDecoder");
    }

    private final ClassLoader classLoader;

    /**
     * Decoder classes are loaded through the class loader of the owning component.
     */
    ReflectiveSubtitleDecoderFactory(DefaultSubtitleComponent owner) {
        this.classLoader = owner.getClass().getClassLoader();
    }

    private Class<?> findDecoderClass(Format format) {
        String className = format.sampleMimeType == null ? null : decoderClassNames.get(format.sampleMimeType);
        if (className == null) {
            return null;
        }
        try {
            // Passing false loads the class without running its static initializers. Those run on
            // the first newInstance in createDecoder.
            Class<?> cls = Class.forName(className, false, classLoader);
            // Rejects a class with that name that does not implement SubtitleDecoder, which would
            // otherwise fail the cast in createDecoder.
            return SubtitleDecoder.class.isAssignableFrom(cls) ? cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean supportsFormat(Format format) {
        return findDecoderClass(format) != null;
    }

    @Override
    public SubtitleDecoder createDecoder(Format format) {
        // The class is looked up again, not cached. A format for which supportsFormat returned
        // false gets an IllegalArgumentException here.
        Class<?> cls = findDecoderClass(format);
        if (cls == null) {
            throw new IllegalArgumentException("Attempted to create decoder for unsupported format: " + format.sampleMimeType);
        }
        try {
            try {
                // getConstructor sees only public constructors, so a non-public List constructor
                // sends creation to the no-argument path.
                Constructor<?> withInitData = cls.getConstructor(List.class);
                return (SubtitleDecoder) withInitData.newInstance(format.initializationData);
            } catch (NoSuchMethodException e) {
                // A NoSuchMethodException thrown here is not caught by the inner catch. It falls
                // to the outer handler below.
                return (SubtitleDecoder) cls.getConstructor().newInstance();
            }
        } catch (Exception e) {
            // Failures are logged and then rethrown as IllegalStateException with the cause
            // attached. These include a missing constructor, access errors and exceptions thrown
            // inside the decoder's constructor.
            Logger.error(TAG, "Unable to create decoder " + cls.getName() + ": " + e.getMessage());
            throw new IllegalStateException("Unable to create decoder for " + format.sampleMimeType, e);
        }
    }
}
