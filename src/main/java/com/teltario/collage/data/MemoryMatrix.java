/*
 * Android Matrix subclass that records its overridden pre and post translate, scale and rotate
 * calls as a function code plus arguments, so the same transform can be rebuilt by replaying them.
 * The history can be written to a Bundle, or to SharedPreferences with one float per key.
 * restoreSavedInstanceState or reEdit read it back and pass it to recall, which replays the calls
 * and can scale translation and pivot coordinates for a resized target. reset clears the history
 * and set copies it from another MemoryMatrix. setValues, and set from a plain Matrix, throw
 * UnsupportedOperationException.
 */
package com.teltario.collage.data;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Bundle;

import java.util.ArrayList;

public class MemoryMatrix extends Matrix {
    /**
     * These codes are stored in saved state and matched in recall, so changing a value breaks data
     * saved with the old one. Codes must stay non-negative, because the restore loops stop at the
     * first negative read, and -1 is the default for a missing key.
     */
    private static final int FUNC_POST_TRANSLATE = 0;
    private static final int FUNC_POST_SCALE_WITH_PIVOT = 1;
    private static final int FUNC_POST_SCALE = 2;
    private static final int FUNC_POST_ROTATE_WITH_PIVOT = 3;
    private static final int FUNC_POST_ROTATE = 4;
    private static final int FUNC_PRE_TRANSLATE = 5;
    private static final int FUNC_PRE_SCALE_WITH_PIVOT = 6;
    private static final int FUNC_PRE_SCALE = 7;
    private static final int FUNC_PRE_ROTATE_WITH_PIVOT = 8;
    private static final int FUNC_PRE_ROTATE = 9;
    
    /**
     * Bundle keys append alphabetIndex, "_" and the call position. For example, the first call for
     * alphabetIndex 3 is stored under MATRIX_MEMORY_FUNCTION3_0.
     */
    public static final String MATRIX_MEMORY_FUNCTION_KEY = "MATRIX_MEMORY_FUNCTION";
    public static final String MATRIX_MEMORY_PARAMETERS_KEY = "MATRIX_MEMORY_PARAMETERS";
    
    /**
     * Calls are kept in the order they were made, which is the order recall replays them. Pre and
     * post operations don't commute, so reordering entries changes the result.
     */
    private ArrayList<Memory> mMemoryList = new ArrayList<Memory>();
    
    /**
     * One recorded call. parameters holds the arguments in the same order the overridden method
     * takes them.
     */
    private static final class Memory {
        public int function;
        public float[] parameters;
        public Memory(int function, float[] parameters) {
            this.function = function;
            this.parameters = parameters;
        }
    }

    @Override
    public boolean postTranslate(float dx, float dy) {
        // Each override records the call before delegating. The entry is kept even if super
        // returns false.
        mMemoryList.add(new Memory(FUNC_POST_TRANSLATE, new float[] {dx, dy}));
        return super.postTranslate(dx, dy);
    }

    @Override
    public boolean postScale(float sx, float sy, float px, float py) {
        // Pivot variants store four values (three for rotate). recall checks these exact lengths
        // before replaying.
        mMemoryList.add(new Memory(FUNC_POST_SCALE_WITH_PIVOT,
                new float[] {sx, sy, px, py}));
        return super.postScale(sx, sy, px, py);
    }

    @Override
    public boolean postScale(float sx, float sy) {
        mMemoryList.add(new Memory(FUNC_POST_SCALE, new float[] {sx, sy}));
        return super.postScale(sx, sy);
    }

    @Override
    public boolean postRotate(float degrees, float px, float py) {
        mMemoryList.add(new Memory(FUNC_POST_ROTATE_WITH_PIVOT,
                new float[] {degrees, px, py}));
        return super.postRotate(degrees, px, py);
    }

    @Override
    public boolean postRotate(float degrees) {
        mMemoryList.add(new Memory(FUNC_POST_ROTATE, new float[] {degrees}));
        return super.postRotate(degrees);
    }

    @Override
    public boolean preTranslate(float dx, float dy) {
        mMemoryList.add(new Memory(FUNC_PRE_TRANSLATE, new float[] {dx, dy}));
        return super.preTranslate(dx, dy);
    }

    @Override
    public boolean preScale(float sx, float sy, float px, float py) {
        mMemoryList.add(new Memory(FUNC_PRE_SCALE_WITH_PIVOT,
                new float[] {sx, sy, px, py}));
        return super.preScale(sx, sy, px, py);
    }

    @Override
    public boolean preScale(float sx, float sy) {
        mMemoryList.add(new Memory(FUNC_PRE_SCALE, new float[] {sx, sy}));
        return super.preScale(sx, sy);
    }

    @Override
    public boolean preRotate(float degrees, float px, float py) {
        mMemoryList.add(new Memory(FUNC_PRE_ROTATE_WITH_PIVOT,
                new float[] {degrees, px, py}));
        return super.preRotate(degrees, px, py);
    }

    @Override
    public boolean preRotate(float degrees) {
        mMemoryList.add(new Memory(FUNC_PRE_ROTATE, new float[] {degrees}));
        return super.preRotate(degrees);
    }

    @Override
    public void reset() {
        // Clearing the history keeps it matching the identity matrix that super.reset produces.
        // recall with resetMatrix relies on this.
        mMemoryList.clear();
        super.reset();
    }
    
    /**
     * Fills toList with the same Memory objects, so both lists share entries and parameter arrays
     * rather than copies.
     */
    public void copyMemoryTo(ArrayList<Memory> toList) {
        if (toList != null) {
            toList.clear();
            toList.addAll(mMemoryList);
        }
    }
    
    @Override
    public void set(Matrix src) {
        // Copying the source's history keeps a later replay matching the copied values. A plain
        // Matrix has no history to copy, so it is rejected before super.set runs.
        if (src instanceof MemoryMatrix) {
            ((MemoryMatrix) src).copyMemoryTo(mMemoryList);
        } else {
            throw new UnsupportedOperationException();
        }
        super.set(src);
    }
    
    @Override
    public void setValues(float[] values) {
        // Raw values can't be expressed as recorded calls, so this method always throws.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Writes one int and one float array per call, indexed from 0 with no gaps.
     * restoreSavedInstanceState relies on that to find the end of the history.
     */
    public void onSaveInstanceState(Bundle out, int alphabetIndex) {
        // Do save current matrix to instance state.
        int count = mMemoryList.size();
        Memory memory = null;
        for (int i = 0 ; i < count ; i++) {
            memory = mMemoryList.get(i);
            out.putInt(MATRIX_MEMORY_FUNCTION_KEY + alphabetIndex + "_" + i,
                    memory.function);
            out.putFloatArray(MATRIX_MEMORY_PARAMETERS_KEY
                    + alphabetIndex + "_" + i, memory.parameters);
        }
    }
    
    public static MemoryMatrix restoreSavedInstanceState (
            MemoryMatrix matrix,
            Bundle savedInstanceState, int alphabetIndex,
            boolean resetMatrix, float widthRate, float heightRate) {
        ArrayList<Integer> matrix_functions = new ArrayList<Integer>();
        ArrayList<float[]> matrix_parameters_of_functions =
                new ArrayList<float[]>();
        // Reads keys 0, 1, 2 and so on until a function key is missing (default -1), so the first
        // gap ends the history. With no saved entries both lists stay empty and recall replays
        // nothing.
        int functionOfThisAlphabet = -2;
        int i = 0;
        do {
            functionOfThisAlphabet = savedInstanceState.getInt(
                    MATRIX_MEMORY_FUNCTION_KEY + alphabetIndex + "_" + i, -1);
            if (functionOfThisAlphabet < 0) {
                break;
            }
            matrix_functions.add(functionOfThisAlphabet);
            // If the parameter array is missing this stores null, and recall skips that call.
            matrix_parameters_of_functions.add(savedInstanceState
                    .getFloatArray(MATRIX_MEMORY_PARAMETERS_KEY + alphabetIndex
                            + "_" + i));
            i++;
        } while (true);
        // widthRate and heightRate scale only translation and pivot coordinates, never scale
        // factors or angles.
        return recall(matrix, matrix_functions, matrix_parameters_of_functions,
                resetMatrix, widthRate, heightRate);
    }
    
    public void saveForReEdit(SharedPreferences sharedPreferences, int index,
            int alphabetIndex) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // SharedPreferences keys put index before alphabetIndex and give each argument its own
        // key. For example, MATRIX_MEMORY_PARAMETERS2_5_0_1 holds the second argument of the first
        // call for index 2, alphabetIndex 5.
        String functionPrefix = MATRIX_MEMORY_FUNCTION_KEY + index + "_" + alphabetIndex + "_";
        String parametersPrefix = MATRIX_MEMORY_PARAMETERS_KEY + index + "_" + alphabetIndex + "_";
        // Old keys under these prefixes are removed so that a shorter new history leaves no extra
        // calls for reEdit. An Editor applies removals before puts, so keys written again below
        // survive.
        for (String key : sharedPreferences.getAll().keySet()) {
            if (key.startsWith(functionPrefix) || key.startsWith(parametersPrefix)) {
                editor.remove(key);
            }
        }
        // Save current matrix operations to shared preferences.
        int count = mMemoryList.size();
        Memory memory = null;
        for (int i = 0 ; i < count ; i++) {
            memory = mMemoryList.get(i);
            editor.putInt(MATRIX_MEMORY_FUNCTION_KEY + index + "_" + alphabetIndex + "_" + i,
                    memory.function);
            for (int j = 0, len = memory.parameters.length ; j < len ; j++) {
                editor.putFloat(MATRIX_MEMORY_PARAMETERS_KEY + index + "_"
                        + alphabetIndex + "_" + i + "_" + j,
                        memory.parameters[j]);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reEdit called right afterwards sees the new values.
        editor.apply();
    }
    
    public static MemoryMatrix reEdit(
            MemoryMatrix matrix,
            SharedPreferences sharedPreferences,
            int index, int alphabetIndex,
            boolean resetMatrix) {
        ArrayList<Integer> matrix_functions = new ArrayList<Integer>();
        ArrayList<float[]> matrix_parameters_of_functions =
                new ArrayList<float[]>();
        int functionOfThisAlphabet = -2;
        int i = 0;
        do {
            // Same end rule as the Bundle restore: the first missing function key stops the loop.
            functionOfThisAlphabet = sharedPreferences.getInt(
                    MATRIX_MEMORY_FUNCTION_KEY + index + "_" + alphabetIndex + "_" + i, -1);
            if (functionOfThisAlphabet < 0) {
                break;
            }
            matrix_functions.add(functionOfThisAlphabet);
            int j = 0;
            float[] parameters = null;
            // Counts arguments by probing keys _0, _1 and so on until one is missing. The array is
            // then sized to that count, so the -1 default below is never returned for a key just
            // found.
            boolean parameterExist = sharedPreferences.contains(
                    MATRIX_MEMORY_PARAMETERS_KEY + index + "_" + alphabetIndex + "_" + i + "_" + j);
            while (parameterExist) {
                j++;
                parameterExist = sharedPreferences.contains(
                        MATRIX_MEMORY_PARAMETERS_KEY + index + "_" + alphabetIndex + "_" + i + "_" + j);
            }
            parameters = new float[j];
            for (int k = 0 ; k < j ; k++) {
                parameters[k] = sharedPreferences.getFloat(
                        MATRIX_MEMORY_PARAMETERS_KEY + index + "_" + alphabetIndex + "_" + i + "_" + k,
                        -1.0f);
            }
            matrix_parameters_of_functions.add(parameters);
            i++;
        } while (true);
        // Both rates are fixed at 1, so coordinates replay exactly as saved.
        return recall(matrix, matrix_functions, matrix_parameters_of_functions,
                resetMatrix, 1.0F, 1.0F);
    }
    
    private static MemoryMatrix recall(
            MemoryMatrix matrix,
            ArrayList<Integer> matrixFunctions,
            ArrayList<float[]> matrixParametersOfFunctions,
            boolean resetMatrix,
            float widthRate, float heightRate
            ) {
        // If any input is null or the two lists differ in length, a new empty MemoryMatrix is
        // returned and the given matrix is left untouched.
        if (matrix != null && matrixFunctions != null
                && matrixParametersOfFunctions != null
                && matrixFunctions.size() == matrixParametersOfFunctions.size()) {
            // Without resetMatrix, the replayed calls are applied on top of whatever the matrix
            // already holds and are added to its existing history.
            if (resetMatrix) {
                matrix.reset();
            }
            int count = matrixFunctions.size();
            for (int i = 0 ; i < count ; i++) {
                int func = matrixFunctions.get(i);
                float[] parameters = matrixParametersOfFunctions.get(i);
                // Null arrays, unknown codes and wrong-length arrays are skipped silently, so a
                // damaged entry drops only that one call.
                if (parameters != null) {
                    switch (func) {
                    case FUNC_POST_TRANSLATE:
                        if (parameters.length == 2) {
                            // Replaying through the overridden methods records each call again, so
                            // a restored matrix can be saved again. For example, a saved
                            // postTranslate(100, 50) with widthRate 0.5 and heightRate 2 replays
                            // as postTranslate(50, 100).
                            matrix.postTranslate(parameters[0] * widthRate,
                                    parameters[1] * heightRate);
                        }
                        break;
                    case FUNC_POST_SCALE_WITH_PIVOT:
                        if (parameters.length == 4) {
                            // Scale factors are replayed as saved; only the pivot is moved by the
                            // rates.
                            matrix.postScale(parameters[0], parameters[1],
                                    parameters[2] * widthRate,
                                    parameters[3] * heightRate);
                        }
                        break;
                    case FUNC_POST_SCALE:
                        if (parameters.length == 2) {
                            matrix.postScale(parameters[0], parameters[1]);
                        }
                        break;
                    case FUNC_POST_ROTATE_WITH_PIVOT:
                        if (parameters.length == 3) {
                            matrix.postRotate(parameters[0],
                                    parameters[1] * widthRate,
                                    parameters[2] * heightRate);
                        }
                        break;
                    case FUNC_POST_ROTATE:
                        if (parameters.length == 1) {
                            matrix.postRotate(parameters[0]);
                        }
                        break;
                    case FUNC_PRE_TRANSLATE:
                        if (parameters.length == 2) {
                            matrix.preTranslate(parameters[0] * widthRate,
                                    parameters[1] * heightRate);
                        }
                        break;
                    case FUNC_PRE_SCALE_WITH_PIVOT:
                        if (parameters.length == 4) {
                            matrix.preScale(parameters[0], parameters[1],
                                    parameters[2] * widthRate,
                                    parameters[3] * heightRate);
                        }
                        break;
                    case FUNC_PRE_SCALE:
                        if (parameters.length == 2) {
                            matrix.preScale(parameters[0], parameters[1]);
                        }
                        break;
                    case FUNC_PRE_ROTATE_WITH_PIVOT:
                        if (parameters.length == 3) {
                            matrix.preRotate(parameters[0],
                                    parameters[1] * widthRate,
                                    parameters[2] * heightRate);
                        }
                        break;
                    case FUNC_PRE_ROTATE:
                        if (parameters.length == 1) {
                            matrix.preRotate(parameters[0]);
                        }
                        break;
                    }
                }
            }
        } else {
            // A null matrix also ends up here, so callers always get a non-null MemoryMatrix back.
            matrix = new MemoryMatrix();
        }
        return matrix;
    }
}
