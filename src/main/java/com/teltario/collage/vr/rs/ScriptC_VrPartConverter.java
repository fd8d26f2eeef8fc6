package com.teltario.collage.vr.rs;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Binds the Java side to the compiled "vrpartconverter" script. The slot numbers in setVar must
 * match the order of the script's globals.
 */
public class ScriptC_VrPartConverter extends ScriptC {
    private float mExportVar_equiHeight;
    private float mExportVar_equiWidth;
    private float mExportVar_cubeHeight;
    private float mExportVar_cubeWidth;
    private float mExportVar_cubeTag;
    private Allocation mExportVar_pixels;
    private Allocation mExportVar_gOut;
    private Allocation mExportVar_gIn;
    private Script mExportVar_gScript;
    private Element __U8_4;
    private Element __F32;
    private Element __ALLOCATION;
    private Element __SCRIPT;

    public ScriptC_VrPartConverter(RenderScript rs) {
        // Bitcode for both 32-bit and 64-bit targets is supplied.
        super(rs, "vrpartconverter", VrPartConverterBitCode.getBitCode32(), VrPartConverterBitCode.getBitCode64());
        __SCRIPT = Element.SCRIPT(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __F32 = Element.F32(rs);
        __U8_4 = Element.U8_4(rs);
    }

    public synchronized void set_gScript(Script v) {
        // Each setter pushes the value to the script and also keeps a copy on the Java side.
        setVar(0, v);
        mExportVar_gScript = v;
    }

    public synchronized void set_gIn(Allocation v) {
        setVar(1, v);
        mExportVar_gIn = v;
    }

    public synchronized void set_gOut(Allocation v) {
        setVar(2, v);
        mExportVar_gOut = v;
    }

    public synchronized void set_pixels(Allocation v) {
        setVar(3, v);
        mExportVar_pixels = v;
    }

    /**
     * The script takes the tag as a float.
     */
    public synchronized void set_cubeTag(float v) {
        setVar(4, v);
        mExportVar_cubeTag = v;
    }

    public synchronized void set_cubeWidth(float v) {
        setVar(5, v);
        mExportVar_cubeWidth = v;
    }

    public synchronized void set_cubeHeight(float v) {
        setVar(6, v);
        mExportVar_cubeHeight = v;
    }

    public synchronized void set_equiWidth(float v) {
        setVar(7, v);
        mExportVar_equiWidth = v;
    }

    public synchronized void set_equiHeight(float v) {
        setVar(8, v);
        mExportVar_equiHeight = v;
    }

    public void invoke_filter() {
        // Slot 0 is the script's filter function, so all globals must be set before this call.
        invoke(0);
    }

}
