package com.ironsource.adqualitysdk.sdk.dispatch;

import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ReflectiveValue<T> extends BaseValue
        implements WrappedClientSource, ValueSource<T> {
    private static char gridSize = '\u0005';
    private static int tempState;
    private static int state = 1;
    private static char[] grid = {};
    private Field field;
    private Object target;
    private Collection collection;
    private Map map;
    private ValueSource source;

    ReflectiveValue(Field field, Object target, ValueSource source) {
        this.field = field;
        this.target = target;
        this.source = source;
    }

    ReflectiveValue(Collection c, Object object, ValueSource source) {
        collection = c;
        target = object;
        this.source = source;
    }

    ReflectiveValue(Map c, Object object, ValueSource source) {
        map = c;
        target = object;
        this.source = source;
    }

    @Override
    public final T get() {
        int step = state + 15;
        tempState = step % 128;
        int parity = step % 2;
        boolean hasField = isField();
        int zero = 0;
        if ((hasField ? 0 : 1) == 0) {
            try {
                return (T) field.get(target);
            } catch (Exception e) {
                return null;
            }
        }
        if (isCollection() || isMap()) {
            Object value = target;
            int next = tempState + 113;
            state = next % 128;
            if ((next % 2 != 0 ? 1 : zero) != 0) {
                return (T) value;
            }
            try {
                int length = ((Object[]) null).length;
                return (T) value;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    private void set(T value) {
        int step = tempState + 117;
        state = step % 128;
        if (step % 2 == 0) {
            boolean hasField = isField();
            int flag;
            try {
                ((ReflectiveValue) null).superHashCode();
                flag = hasField ? 1 : 0;
            } catch (Throwable e) {
                throw e;
            }
            if (flag != 1) {
                return;
            }
        } else if ((isField() ? 47 : 17) != 47) {
            return;
        }
        try {
            field.set(target, value);
        } catch (Exception e) {
            return;
        }
        int next = state + 7;
        tempState = next % 128;
        int parity = next % 2;
    }

    @Override
    public final Field getField() {
        int step = state + 55;
        int next = tempState = step % 128;
        int parity = step % 2;
        Field result = field;
        int check = next + 113;
        state = check % 128;
        if ((check % 2 == 0 ? 0 : 1) != 1) {
            try {
                ((ReflectiveValue) null).superHashCode();
                return result;
            } catch (Throwable e) {
                throw e;
            }
        }
        return result;
    }

    private boolean isField() {
        if ((field != null ? 59 : 87) != 59) {
            int step = tempState + 69;
            state = step % 128;
            if ((step % 2 == 0 ? 0 : 1) != 1) {
                try {
                    int quotient = 58 / 0;
                    return false;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return false;
        }
        int current = tempState;
        int step = current + 69;
        state = step % 128;
        int parity = step % 2;
        int next = current + 19;
        state = next % 128;
        if (next % 2 == 0) {
            try {
                int quotient = 71 / 0;
                return true;
            } catch (Throwable e) {
                throw e;
            }
        }
        return true;
    }

    private boolean isCollection() {
        if ((collection != null ? 1 : 0) != 1) {
            int step = tempState + 1;
            state = step % 128;
            int parity = step % 2;
            return false;
        }
        int step = state + 19;
        tempState = step % 128;
        int parity = step % 2;
        return true;
    }

    private boolean isMap() {
        int current = tempState;
        int step = current + 111;
        int next = step % 128;
        state = next;
        int parity = step % 2;
        if ((map != null ? 0 : 1) != 1) {
            next += 41;
            tempState = next % 128;
            int nextParity = next % 2;
            return true;
        }
        current += 49;
        state = current % 128;
        int nextParity = current % 2;
        return false;
    }

    private Collection getCollection() {
        int current = tempState;
        int step = current + 119;
        state = step % 128;
        int parity = step % 2;
        Collection result = collection;
        int next = current + 105;
        state = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 0) {
            return result;
        }
        try {
            int length = ((Object[]) null).length;
            return result;
        } catch (Throwable e) {
            throw e;
        }
    }

    private Map getMap() {
        int step = tempState + 9;
        state = step % 128;
        Map result;
        if ((step % 2 == 0 ? 70 : 17) != 70) {
            result = map;
        } else {
            result = map;
            try {
                ((ReflectiveValue) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int next = state + 59;
        tempState = next % 128;
        int parity = next % 2;
        return result;
    }

    private ValueSource getDelegate() {
        int step = state + 1;
        int next = step % 128;
        tempState = next;
        ValueSource result;
        if ((step % 2 != 0 ? 35 : 53) != 53) {
            result = source;
            try {
                int quotient = 23 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = source;
        }
        next += 91;
        state = next % 128;
        int parity = next % 2;
        return result;
    }

    // Dispatches a bridged call by its encoded method name.
    @Override
    public final Object invoke(String methodName, List<Object> parameters, BridgeArguments bridgeArguments) {
        int index = -1;
        int hashCode = methodName.hashCode();
        int flag = 1;
        switch (hashCode) {
            case -2039060844:
                if (methodName.equals(decodeString((byte) (19 - View.resolveSize(0, 0)),
                        "",
                        (byte) KeyEvent.getModifierMetaStateMask() + 14).intern())) {
                    int step = state + 101;
                    tempState = step % 128;
                    if (step % 2 != 0) {
                        index = 5;
                        break;
                    }
                    index = 5;
                }
                break;
            case -1249356250:
                if (methodName.equals(decodeString((byte) (75 - TextUtils.indexOf("", '0')), "",
                        TextUtils.indexOf("", "", 0, 0) + 6).intern())) {
                    index = 7;
                }
                break;
            case 100472786:
                if (methodName.equals(decodeString((byte) ((ViewConfiguration.getJumpTapTimeout() >> 16) + 10), "",
                        Gravity.getAbsoluteGravity(0, 0) + 5).intern())) {
                    index = 6;
                }
                break;
            case 429960040:
                {
                    float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                    if (methodName.equals(decodeString((byte) (91 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1)),
                            "", View.getDefaultSize(0, 0) + 12).intern())) {
                        index = 4;
                    }
                    break;
                }
            case 700591008:
                {
                    if ((methodName.equals(decodeString((byte) (View.combineMeasuredStates(0, 0) + 5),
                            "", TextUtils.indexOf("", "", 0) + 9)
                            .intern()) ? 1 : 0) != 1) {
                        break;
                    }
                    int step = state + 115;
                    tempState = step % 128;
                    if (step % 2 != 0) {
                        index = 8;
                        break;
                    }
                    index = 8;
                    break;
                }
            case 1406685743:
                if (methodName.equals(decodeString((byte) (View.MeasureSpec.getSize(0) + 122), "",
                        (ViewConfiguration.getTouchSlop() >> 8) + 8).intern())) {
                    index = 1;
                }
                break;
            case 1953253188:
                {
                    byte shift = (byte) ((ViewConfiguration.getTouchSlop() >> 8) + 72);
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    if ((methodName.equals(decodeString(shift, "",
                            9 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)).intern()) ? 54 : 60) != 54) {
                        break;
                    }
                    index = 3;
                    break;
                }
            case 1967798203:
                {
                    if ((methodName.equals(decodeString((byte) (89 - (ViewConfiguration.getMinimumFlingVelocity() >> 16)),
                            "", Gravity.getAbsoluteGravity(0, 0) + 8).intern())
                            ? 15 : 51) != 15) {
                        break;
                    }
                    int step = state + 107;
                    tempState = step % 128;
                    int parity = step % 2;
                    index = 0;
                    break;
                }
            case 2058833392:
                {
                    byte shift = (byte) (16 - (android.os.Process.myPid() >> 22));
                    float length = PointF.length(0.0F, 0.0F);
                    if ((!methodName.equals(decodeString(shift, "", (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 7)
                            .intern()) ? 0 : flag) != 0) {
                        index = 2;
                    }
                    break;
                }
            default:
                break;
        }
        switch (index) {
            case 0:
                return get();
            case 1:
                set(argument(parameters, 0, Object.class));
                return null;
            case 2:
                return isField();
            case 3:
                return getField();
            case 4:
                return isCollection();
            case 5:
                return getCollection();
            case 6:
                return isMap();
            case 7:
                return getMap();
            case 8:
                return getDelegate();
            default:
                return null;
        }
    }

    // Decodes an obfuscated string with a two-character grid cipher.
    private static String decodeString(byte shift, String text, int length) {
        char[] input = (char[]) (text != null ? text.toCharArray() : text);
        String result;
        synchronized (CipherTables.lock) {
            char[] table = grid;
            char size = gridSize;
            char[] output = new char[length];
            if (length % 2 != 0) {
                length--;
                output[length] = (char) (input[length] - shift);
            }
            if (length > 1) {
                CipherTables.position = 0;
                while (CipherTables.position < length) {
                    CipherTables.first = input[CipherTables.position];
                    CipherTables.second = input[CipherTables.position + 1];
                    if (CipherTables.first == CipherTables.second) {
                        output[CipherTables.position] = (char) (CipherTables.first - shift);
                        output[CipherTables.position + 1] = (char) (CipherTables.second - shift);
                    } else {
                        CipherTables.firstRow = CipherTables.first / size;
                        CipherTables.firstColumn = CipherTables.first % size;
                        CipherTables.secondRow = CipherTables.second / size;
                        CipherTables.secondColumn = CipherTables.second % size;
                        if (CipherTables.firstColumn == CipherTables.secondColumn) {
                            CipherTables.firstRow = (CipherTables.firstRow + size - 1) % size;
                            CipherTables.secondRow = (CipherTables.secondRow + size - 1) % size;
                            int firstIndex = CipherTables.firstRow * size + CipherTables.firstColumn;
                            int secondIndex = CipherTables.secondRow * size + CipherTables.secondColumn;
                            output[CipherTables.position] = table[firstIndex];
                            output[CipherTables.position + 1] = table[secondIndex];
                        } else if (CipherTables.firstRow == CipherTables.secondRow) {
                            CipherTables.firstColumn = (CipherTables.firstColumn + size - 1) % size;
                            CipherTables.secondColumn = (CipherTables.secondColumn + size - 1) % size;
                            int firstIndex = CipherTables.firstRow * size + CipherTables.firstColumn;
                            int secondIndex = CipherTables.secondRow * size + CipherTables.secondColumn;
                            output[CipherTables.position] = table[firstIndex];
                            output[CipherTables.position + 1] = table[secondIndex];
                        } else {
                            int firstIndex = CipherTables.firstRow * size + CipherTables.secondColumn;
                            int secondIndex = CipherTables.secondRow * size + CipherTables.firstColumn;
                            output[CipherTables.position] = table[firstIndex];
                            output[CipherTables.position + 1] = table[secondIndex];
                        }
                    }
                    CipherTables.position += 2;
                }
            }
            result = new String(output);
        }
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
