package com.cyveto.mj.sdk.controller.emulator;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The controller emulator's PhoneEvent message, written by hand in the form protoc's javanano
 * output takes, with only the fields this app reads.
 */
public interface Protos {

    public static final class PhoneEvent extends MessageNano {

        public static final class MotionEvent extends MessageNano {

            public static final class Pointer extends MessageNano {
                private static volatile Pointer[] _emptyArray;

                public static Pointer[] emptyArray() {
                    if (_emptyArray == null) {
                        synchronized (InternalNano.LAZY_INIT_LOCK) {
                            if (_emptyArray == null) {
                                _emptyArray = new Pointer[0];
                            }
                        }
                    }
                    return _emptyArray;
                }

                // optional int32 id = 1;
                public int id;
                // optional float normalized_x = 2;
                public float normalizedX;
                // optional float normalized_y = 3;
                public float normalizedY;

                public Pointer() {
                    clear();
                }

                public Pointer clear() {
                    id = 0;
                    normalizedX = 0F;
                    normalizedY = 0F;
                    cachedSize = -1;
                    return this;
                }

                @Override
                public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                    if (this.id != 0) {
                        output.writeInt32(1, this.id);
                    }
                    if (Float.floatToIntBits(this.normalizedX) != Float.floatToIntBits(0F)) {
                        output.writeFloat(2, this.normalizedX);
                    }
                    if (Float.floatToIntBits(this.normalizedY) != Float.floatToIntBits(0F)) {
                        output.writeFloat(3, this.normalizedY);
                    }
                    super.writeTo(output);
                }

                @Override
                protected int computeSerializedSize() {
                    int size = super.computeSerializedSize();
                    if (this.id != 0) {
                        size += CodedOutputByteBufferNano.computeInt32Size(1, this.id);
                    }
                    if (Float.floatToIntBits(this.normalizedX) != Float.floatToIntBits(0F)) {
                        size += CodedOutputByteBufferNano.computeFloatSize(2, this.normalizedX);
                    }
                    if (Float.floatToIntBits(this.normalizedY) != Float.floatToIntBits(0F)) {
                        size += CodedOutputByteBufferNano.computeFloatSize(3, this.normalizedY);
                    }
                    return size;
                }

                @Override
                public Pointer mergeFrom(CodedInputByteBufferNano input) throws IOException {
                    while (true) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                return this;
                            default: {
                                if (!WireFormatNano.parseUnknownField(input, tag)) {
                                    return this;
                                }
                                break;
                            }
                            case 8: {
                                this.id = input.readInt32();
                                break;
                            }
                            case 21: {
                                this.normalizedX = input.readFloat();
                                break;
                            }
                            case 29: {
                                this.normalizedY = input.readFloat();
                                break;
                            }
                        }
                    }
                }
            }

            // optional int64 timestamp = 1;
            public long timestamp;
            // optional int32 action = 2;
            public int action;
            // repeated Pointer pointers = 3;
            public Pointer[] pointers;

            public MotionEvent() {
                clear();
            }

            public MotionEvent clear() {
                timestamp = 0L;
                action = 0;
                pointers = Pointer.emptyArray();
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                if (this.timestamp != 0L) {
                    output.writeInt64(1, this.timestamp);
                }
                if (this.action != 0) {
                    output.writeInt32(2, this.action);
                }
                if (this.pointers != null && this.pointers.length > 0) {
                    for (int i = 0; i < this.pointers.length; i++) {
                        Pointer element = this.pointers[i];
                        if (element != null) {
                            output.writeMessage(3, element);
                        }
                    }
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.timestamp != 0L) {
                    size += CodedOutputByteBufferNano.computeInt64Size(1, this.timestamp);
                }
                if (this.action != 0) {
                    size += CodedOutputByteBufferNano.computeInt32Size(2, this.action);
                }
                if (this.pointers != null && this.pointers.length > 0) {
                    for (int i = 0; i < this.pointers.length; i++) {
                        Pointer element = this.pointers[i];
                        if (element != null) {
                            size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                        }
                    }
                }
                return size;
            }

            @Override
            public MotionEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 8: {
                            this.timestamp = input.readInt64();
                            break;
                        }
                        case 16: {
                            this.action = input.readInt32();
                            break;
                        }
                        case 26: {
                            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                            int i = this.pointers == null ? 0 : this.pointers.length;
                            Pointer[] newArray = new Pointer[i + arrayLength];
                            if (i != 0) {
                                System.arraycopy(this.pointers, 0, newArray, 0, i);
                            }
                            for (; i < newArray.length - 1; i++) {
                                newArray[i] = new Pointer();
                                input.readMessage(newArray[i]);
                                input.readTag();
                            }
                            // Last one without readTag.
                            newArray[i] = new Pointer();
                            input.readMessage(newArray[i]);
                            this.pointers = newArray;
                            break;
                        }
                    }
                }
            }
        }

        public static final class GyroscopeEvent extends MessageNano {
            // optional int64 timestamp = 1;
            public long timestamp;
            // optional float x = 2; y = 3; z = 4;
            public float x;
            public float y;
            public float z;

            public GyroscopeEvent() {
                clear();
            }

            public GyroscopeEvent clear() {
                timestamp = 0L;
                x = 0F;
                y = 0F;
                z = 0F;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                writeVector(output, timestamp, x, y, z);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize() + computeVectorSize(timestamp, x, y, z);
            }

            @Override
            public GyroscopeEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 8: {
                            this.timestamp = input.readInt64();
                            break;
                        }
                        case 21: {
                            this.x = input.readFloat();
                            break;
                        }
                        case 29: {
                            this.y = input.readFloat();
                            break;
                        }
                        case 37: {
                            this.z = input.readFloat();
                            break;
                        }
                    }
                }
            }
        }

        public static final class AccelerometerEvent extends MessageNano {
            // optional int64 timestamp = 1;
            public long timestamp;
            // optional float x = 2; y = 3; z = 4;
            public float x;
            public float y;
            public float z;

            public AccelerometerEvent() {
                clear();
            }

            public AccelerometerEvent clear() {
                timestamp = 0L;
                x = 0F;
                y = 0F;
                z = 0F;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                writeVector(output, timestamp, x, y, z);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                return super.computeSerializedSize() + computeVectorSize(timestamp, x, y, z);
            }

            @Override
            public AccelerometerEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 8: {
                            this.timestamp = input.readInt64();
                            break;
                        }
                        case 21: {
                            this.x = input.readFloat();
                            break;
                        }
                        case 29: {
                            this.y = input.readFloat();
                            break;
                        }
                        case 37: {
                            this.z = input.readFloat();
                            break;
                        }
                    }
                }
            }
        }

        public static final class OrientationEvent extends MessageNano {
            // optional int64 timestamp = 1;
            public long timestamp;
            // optional float x = 2; y = 3; z = 4; w = 5;
            public float x;
            public float y;
            public float z;
            public float w;

            public OrientationEvent() {
                clear();
            }

            public OrientationEvent clear() {
                timestamp = 0L;
                x = 0F;
                y = 0F;
                z = 0F;
                w = 0F;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                writeVector(output, timestamp, x, y, z);
                if (Float.floatToIntBits(this.w) != Float.floatToIntBits(0F)) {
                    output.writeFloat(5, this.w);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize() + computeVectorSize(timestamp, x, y, z);
                if (Float.floatToIntBits(this.w) != Float.floatToIntBits(0F)) {
                    size += CodedOutputByteBufferNano.computeFloatSize(5, this.w);
                }
                return size;
            }

            @Override
            public OrientationEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 8: {
                            this.timestamp = input.readInt64();
                            break;
                        }
                        case 21: {
                            this.x = input.readFloat();
                            break;
                        }
                        case 29: {
                            this.y = input.readFloat();
                            break;
                        }
                        case 37: {
                            this.z = input.readFloat();
                            break;
                        }
                        case 45: {
                            this.w = input.readFloat();
                            break;
                        }
                    }
                }
            }
        }

        public static final class KeyEvent extends MessageNano {
            // optional int32 action = 1;
            public int action;
            // optional int32 code = 2;
            public int code;

            public KeyEvent() {
                clear();
            }

            public KeyEvent clear() {
                action = 0;
                code = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                if (this.action != 0) {
                    output.writeInt32(1, this.action);
                }
                if (this.code != 0) {
                    output.writeInt32(2, this.code);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.action != 0) {
                    size += CodedOutputByteBufferNano.computeInt32Size(1, this.action);
                }
                if (this.code != 0) {
                    size += CodedOutputByteBufferNano.computeInt32Size(2, this.code);
                }
                return size;
            }

            @Override
            public KeyEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 8: {
                            this.action = input.readInt32();
                            break;
                        }
                        case 16: {
                            this.code = input.readInt32();
                            break;
                        }
                    }
                }
            }
        }

        /** timestamp = 1 (int64), x = 2, y = 3, z = 4 (floats), shared by the sensor events. */
        static void writeVector(CodedOutputByteBufferNano output, long timestamp, float x, float y, float z)
                throws IOException {
            if (timestamp != 0L) {
                output.writeInt64(1, timestamp);
            }
            if (Float.floatToIntBits(x) != Float.floatToIntBits(0F)) {
                output.writeFloat(2, x);
            }
            if (Float.floatToIntBits(y) != Float.floatToIntBits(0F)) {
                output.writeFloat(3, y);
            }
            if (Float.floatToIntBits(z) != Float.floatToIntBits(0F)) {
                output.writeFloat(4, z);
            }
        }

        static int computeVectorSize(long timestamp, float x, float y, float z) {
            int size = 0;
            if (timestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(1, timestamp);
            }
            if (Float.floatToIntBits(x) != Float.floatToIntBits(0F)) {
                size += CodedOutputByteBufferNano.computeFloatSize(2, x);
            }
            if (Float.floatToIntBits(y) != Float.floatToIntBits(0F)) {
                size += CodedOutputByteBufferNano.computeFloatSize(3, y);
            }
            if (Float.floatToIntBits(z) != Float.floatToIntBits(0F)) {
                size += CodedOutputByteBufferNano.computeFloatSize(4, z);
            }
            return size;
        }

        // optional int32 type = 1;
        public int type;
        // optional MotionEvent motion_event = 2;
        public MotionEvent motionEvent;
        // optional GyroscopeEvent gyroscope_event = 3;
        public GyroscopeEvent gyroscopeEvent;
        // optional AccelerometerEvent accelerometer_event = 4;
        public AccelerometerEvent accelerometerEvent;
        // optional OrientationEvent orientation_event = 6;
        public OrientationEvent orientationEvent;
        // optional KeyEvent key_event = 7;
        public KeyEvent keyEvent;

        public PhoneEvent() {
            clear();
        }

        public PhoneEvent clear() {
            type = 0;
            motionEvent = null;
            gyroscopeEvent = null;
            accelerometerEvent = null;
            orientationEvent = null;
            keyEvent = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (this.type != 0) {
                output.writeInt32(1, this.type);
            }
            if (this.motionEvent != null) {
                output.writeMessage(2, this.motionEvent);
            }
            if (this.gyroscopeEvent != null) {
                output.writeMessage(3, this.gyroscopeEvent);
            }
            if (this.accelerometerEvent != null) {
                output.writeMessage(4, this.accelerometerEvent);
            }
            if (this.orientationEvent != null) {
                output.writeMessage(6, this.orientationEvent);
            }
            if (this.keyEvent != null) {
                output.writeMessage(7, this.keyEvent);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            if (this.type != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);
            }
            if (this.motionEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, this.motionEvent);
            }
            if (this.gyroscopeEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, this.gyroscopeEvent);
            }
            if (this.accelerometerEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(4, this.accelerometerEvent);
            }
            if (this.orientationEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, this.orientationEvent);
            }
            if (this.keyEvent != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(7, this.keyEvent);
            }
            return size;
        }

        @Override
        public PhoneEvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                    case 8: {
                        this.type = input.readInt32();
                        break;
                    }
                    case 18: {
                        if (this.motionEvent == null) {
                            this.motionEvent = new MotionEvent();
                        }
                        input.readMessage(this.motionEvent);
                        break;
                    }
                    case 26: {
                        if (this.gyroscopeEvent == null) {
                            this.gyroscopeEvent = new GyroscopeEvent();
                        }
                        input.readMessage(this.gyroscopeEvent);
                        break;
                    }
                    case 34: {
                        if (this.accelerometerEvent == null) {
                            this.accelerometerEvent = new AccelerometerEvent();
                        }
                        input.readMessage(this.accelerometerEvent);
                        break;
                    }
                    case 50: {
                        if (this.orientationEvent == null) {
                            this.orientationEvent = new OrientationEvent();
                        }
                        input.readMessage(this.orientationEvent);
                        break;
                    }
                    case 58: {
                        if (this.keyEvent == null) {
                            this.keyEvent = new KeyEvent();
                        }
                        input.readMessage(this.keyEvent);
                        break;
                    }
                }
            }
        }

        public static PhoneEvent parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PhoneEvent(), data);
        }
    }
}
