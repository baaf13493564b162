/**
 * Holds only shared int, byte and String constants under many prefixes, including small flags, bit
 * masks, shift counts and -1 sentinels, often with several names for one value. The byte-typed
 * ones can be assigned to byte variables without a cast. Because all of them are compile-time
 * constants, classes that read them must be recompiled when a value changes.
 */
interface Constants {
    /**
     * LOW_WORD_MASK is 0xFFFF and HIGH_WORD_MASK is 0xFFFF0000 as a signed int, so together with
     * HALF_WORD_BITS an int splits into halves. For 0x12345678, v & 0xFFFF gives 0x5678 and (v &
     * HIGH_WORD_MASK) >>> 16 gives 0x1234.
     */
    static final int LOW_WORD_BASE = 0, LOW_WORD_MASK = 65535, HIGH_WORD_BASE = 0, HIGH_WORD_MASK = -65536;
    static final int HALF_WORD_BITS = 16;
    static final int OPTION_NONE = 0, OPTION_1 = 1, OPTION_2 = 2, OPTION_4 = 4, OPTION_8 = 8;
    /**
     * Each MASK_BIT name gives the bit index of its value: 65536 is 1 << 16, 131072 is 1 << 17,
     * and 1048576 is 1 << 20.
     */
    static final int MASK_BIT_1 = 2, MASK_BIT_0 = 1, MASK_BIT_1_ALT = 2, MASK_BIT_16 = 65536, MASK_BIT_2 = 4, MASK_BIT_0_ALT = 1, MASK_BIT_17 = 131072, MASK_BIT_18 = 262144, MASK_BIT_20 = 1048576, MASK_BIT_19 = 524288;
    static final int STYLE_8 = 8, STYLE_32 = 32, STYLE_4 = 4, STYLE_16 = 16, STYLE_64 = 64, STYLE_128 = 128;
    static final int KIND_4 = 4, KIND_2 = 2, KIND_1 = 1;
    static final int PHASE_2 = 2, PHASE_3 = 3, STATE_0 = 0, STATE_1 = 1, STATE_2 = 2, STAGE_0 = 0, STAGE_3 = 3;
    static final int FORMAT_0 = 0, FORMAT_1 = 1, FORMAT_3 = 3, FORMAT_2 = 2, FORMAT_6 = 6, FORMAT_7 = 7, FORMAT_4 = 4, FORMAT_5 = 5;
    static final int ORDER_0 = 0, ORDER_2 = 2, ORDER_1 = 1;
    static final int ORDER_3 = 3;
    static final int TYPE_8 = 8, TYPE_10 = 10, TYPE_9 = 9, TYPE_11 = 11, TYPE_12 = 12;
    static final int LEVEL_4 = 4, LEVEL_6 = 6, LEVEL_5 = 5, LEVEL_7 = 7;
    static final int HINT_1 = 1, HINT_2 = 2, HINT_4 = 4, HINT_8 = 8;
    static final int EDGE_0 = 0, EDGE_32 = 32, EDGE_16 = 16;
    static final byte SYSTEM_0 = 0;
    static final byte SYSTEM_2 = 2, SYSTEM_3 = 3, SYSTEM_4 = 4, SYSTEM_1 = 1, SYSTEM_5 = 5;
    static final byte DEPTH_0 = 0;
    static final int LIMIT_39 = 39, LIMIT_223 = 223;
    /**
     * OP values are ints. Any of them above 127 can't equal a raw signed byte, so a byte must be
     * masked with 255 before the comparison; for example, (byte) -63 & 255 is 193.
     */
    static final int OP_118 = 118, OP_193 = 193, OP_194 = 194, OP_192 = 192, OP_196 = 196, OP_199 = 199, OP_201 = 201, OP_202 = 202, OP_200 = 200, OP_203 = 203,
            OP_205 = 205, OP_206 = 206, OP_204 = 204, OP_207 = 207, OP_209 = 209, OP_211 = 211, OP_212 = 212, OP_210 = 210, OP_214 = 214, OP_218 = 218, OP_219 = 219,
            OP_217 = 217, OP_220 = 220, OP_225 = 225, OP_226 = 226, OP_224 = 224, OP_228 = 228, OP_231 = 231, OP_233 = 233, OP_234 = 234, OP_232 = 232, OP_235 = 235,
            OP_237 = 237, OP_238 = 238, OP_236 = 236, OP_239 = 239, OP_241 = 241, OP_243 = 243, OP_244 = 244, OP_242 = 242, OP_246 = 246, OP_250 = 250, OP_251 = 251,
            OP_249 = 249, OP_252 = 252, OP_62 = 62, OP_161 = 161, OP_191 = 191, OP_126 = 126, OP_94 = 94;
    static final byte SPACING_7 = 7, SPACING_5 = 5;
    static final int SLOT_3 = 3, SLOT_6 = 6, SLOT_1 = 1, SLOT_0 = 0, SLOT_4 = 4, SLOT_2 = 2;
    static final byte ALIGN_1 = 1, ALIGN_3 = 3, ALIGN_2 = 2, ALIGN_0 = 0;
    static final byte ATTR_32 = 32, ATTR_4 = 4, ATTR_8 = 8, ATTR_1 = 1, ATTR_2 = 2, ATTR_16 = 16, ATTR_14 = 14, ATTR_12 = 12, ATTR_6 = 6;
    static final byte FACE_8 = 8, FACE_1 = 1, FACE_2 = 2, FACE_16 = 16;
    static final byte BITS_0 = 0, BITS_64 = 64, BITS_32 = 32, BITS_4 = 4, BITS_15 = 15;
    static final byte FIELD_13 = 13, FIELD_7 = 7, FIELD_1 = 1, FIELD_2 = 2;
    static final byte SIDE_1 = 1, SIDE_2 = 2;
    static final byte UNIT_1 = 1;
    static final int MAX_200 = 200, MAX_255 = 255;
    static final byte STATUS_4 = 4, STATUS_8 = 8;
    static final byte CHOICE_2 = 2, CHOICE_1 = 1, CHOICE_2_ALT = 2;
    static final int SIZE_16 = 16, SIZE_8 = 8;
    static final byte CODE_11 = 11, CODE_9 = 9, CODE_3 = 3;
    static final int BYTE_MASK = 255, BYTE_BITS = 8, COUNT_1 = 1, COUNT_2 = 2, COUNT_3 = 3;
    static final int COUNT_6 = 6, COUNT_7 = 7;
    static final int OFFSET_0 = 0, OFFSET_4 = 4;
    static final int GROUP_5 = 5, GROUP_6 = 6, GROUP_3 = 3;
    static final byte PART_2 = 2, PART_1 = 1, PART_4 = 4;
    static final byte PART_0 = 0;
    static final int MASK_7 = 7, MASK_3 = 3;
    static final byte STEP_2 = 2;
    /**
     * COMPONENT_MASK with shifts 8 and 16 pulls bytes out of a packed int. For 0x00336699, (c >>
     * 16) & 255 is 0x33, (c >> 8) & 255 is 0x66 and c & 255 is 0x99.
     */
    static final int COMPONENT_MASK = 255, COMPONENT_SHIFT_8 = 8, COMPONENT_SHIFT_16 = 16;
    static final byte STEP_1 = 1, STEP_3 = 3;
    static final int SPAN_2 = 2;
    static final int SPAN_4 = 4;
    static final byte SPAN_0 = 0;
    static final int SPAN_8 = 8, SPAN_64 = 64;
    static final int RANK_2 = 2, RANK_3 = 3;
    static final int RANK_1 = 1, RANK_4 = 4, RANK_16 = 16, RANK_8 = 8;
    static final int GRADE_2 = 2, GRADE_1 = 1;
    static final int GRADE_20 = 20;
    /**
     * NOT_SET, NOT_FOUND and NO_INDEX all equal -1, so a test against any one of them also matches
     * values produced with the others.
     */
    static final int NOT_SET = -1;
    static final int NOT_FOUND = -1, NO_INDEX = -1;
    /**
     * LOW_SIX_BITS is 0x3F and HIGH_TWO_BITS, as a byte, is 0xC0, so the two split a byte. For
     * 0xD5, & 63 gives 0x15 and & -64 gives 0xC0.
     */
    static final byte LOW_SIX_BITS = 63, HIGH_TWO_BITS = -64;
    static final int ROLE_6 = 6, ROLE_1 = 1, ROLE_8 = 8, ROLE_1_ALT = 1, ROLE_4 = 4, ROLE_2 = 2, ROLE_0 = 0, ROLE_142 = 142;
    static final int TAG_34 = 34, TAG_32 = 32, TAG_33 = 33, TAG_17 = 17, TAG_27 = 27, TAG_28 = 28;
    static final int TAG_0 = 0, TAG_5 = 5, TAG_14 = 14, TAG_15 = 15, TAG_23 = 23, TAG_24 = 24, TAG_25 = 25, TAG_26 = 26;
    static final int TAG_22 = 22, TAG_20 = 20, TAG_21 = 21, TAG_8 = 8, TAG_9 = 9, TAG_1 = 1, TAG_2 = 2;
    static final int TAG_31 = 31, TAG_16 = 16, TAG_18 = 18, TAG_19 = 19, TAG_3 = 3, TAG_29 = 29, TAG_30 = 30, TAG_7 = 7, TAG_6 = 6, TAG_13 = 13, TAG_12 = 12;
    static final int TAG_10 = 10, TAG_11 = 11, TAG_4 = 4;
    /**
     * Apart from HEAD_1000, the HEAD values are the eight patterns of the top three bits of a
     * 16-bit value, each a multiple of 0x2000 that TOP_3_MASK (0xE000) selects. For example,
     * 0xA123 & 0xE000 is 0xA000 (HEAD_A000), and & LOW_13_MASK (0x1FFF) leaves 0x0123. HEAD_1000
     * is bit 12 alone.
     */
    static final int HEAD_0000 = 0, HEAD_2000 = 8192, HEAD_A000 = 40960, HEAD_8000 = 32768, HEAD_4000 = 16384, HEAD_E000 = 57344, HEAD_C000 = 49152, HEAD_6000 = 24576, HEAD_1000 = 4096;
    static final int LOW_12_MASK = 4095, SINGLE_BIT = 1, LOW_13_MASK = 8191, LOW_12_MASK_ALT = 4095, BIT_12_VALUE = 4096;
    /**
     * LOW_6_MASK and MID_5_MASK (0x7C0, bits 6 to 10), used with the 6 shift, split an 11-bit
     * value. For 0x5A3, & 63 gives 0x23 and (v & 1984) >> 6 gives 0x16.
     */
    static final int LOW_6_MASK = 63, BIT_6_VALUE = 64, SHIFT_6 = 6, SHIFT_0 = 0, MID_5_MASK = 1984, BIT_5_VALUE = 32;
    /**
     * BITS_11_12_MASK is 0x1800, covering exactly BIT_11_VALUE (0x800) and BIT_12_VALUE_ALT
     * (0x1000).
     */
    static final int SHIFT_5 = 5, SHIFT_6_ALT = 6, BITS_11_12_MASK = 6144, BIT_12_VALUE_ALT = 4096, BIT_11_VALUE = 2048, WAY_4 = 4, WAY_1 = 1, WAY_2 = 2, WAY_0 = 0;
    static final int SHIFT_3 = 3, SHIFT_13 = 13, SHIFT_3_ALT = 3, BIT_12_VALUE_ALT2 = 4096;
    static final int LOW_6_MASK_ALT = 63, BIT_6_VALUE_ALT = 64, SHIFT_6_ALT2 = 6, SHIFT_0_ALT = 0, MID_5_MASK_ALT = 1984, BIT_5_VALUE_ALT = 32;
    /**
     * LOW_11_MASK (0x7FF) keeps the same 11 bits that LOW_6_MASK and MID_5_MASK cover together,
     * since 63 + 1984 = 2047.
     */
    static final int SHIFT_5_ALT = 5, SHIFT_6_ALT3 = 6, LOW_11_MASK = 2047, SHIFT_5_ALT2 = 5, TOP_3_MASK = 57344, BIT_10_VALUE = 1024, MODE_1 = 1, MODE_2 = 2, MODE_0 = 0;
    /**
     * The MARK strings are compile-time constant literals, so Java interns them; comparing with
     * equals gives the same result whether or not another string was interned.
     */
    static final String MARK_EOL = "EOL", MARK_EOP = "EOP", MARK_TAB = "TAB";
    /**
     * HIGH_BYTE_MASK is 0xFF00, so (v & 65280) >> 8 gives the upper byte of a 16-bit value. For
     * 0xABCD this yields 0xAB, while v & 255 yields 0xCD.
     */
    static final int HUNDRED = 100, LOW_BYTE_MASK = 255, LOW_BYTE_MASK_ALT = 255, LOW_BYTE_SHIFT = 0, HIGH_BYTE_MASK = 65280, HIGH_BYTE_SHIFT = 8, TOP_BIT_INDEX = 7;
    static final byte SORT_2 = 2, SORT_3 = 3, SORT_1 = 1, SORT_0 = 0, SORT_5 = 5;
    static final int BLOCK_8 = 8;
    static final byte FLAG_UNSET = -1, FLAG_7 = 7;
    /**
     * FLAG_NEG_128, like SETTING_NEG_128 below, is byte -128, bit pattern 0x80, the top bit of a
     * byte. Widened to int it becomes -128, not 128, so compare it against byte values or mask
     * both sides with 255.
     */
    static final byte FLAG_6 = 6, FLAG_4 = 4, FLAG_0 = 0, FLAG_1 = 1, FLAG_32 = 32, FLAG_NEG_128 = -128, FLAG_64 = 64, FLAG_16 = 16;
    static final byte FLAG_4_ALT = 4, FLAG_8 = 8, FLAG_0_ALT = 0, FLAG_2 = 2, FLAG_1_ALT = 1;
    static final int WEIGHT_16 = 16, WEIGHT_8 = 8, WEIGHT_4 = 4, WEIGHT_2 = 2, WEIGHT_0 = 0;
    static final int WEIGHT_5 = 5, WEIGHT_1 = 1, WEIGHT_4_ALT = 4, WEIGHT_2_ALT = 2;
    static final byte TURN_1 = 1, TURN_0 = 0, TURN_2 = 2;
    static final byte TURN_NONE = -1;
    static final int HIGH_WORD_MASK_ALT = -65536;
    static final byte CONDITION_4 = 4, CONDITION_8 = 8, CONDITION_0 = 0, CONDITION_2 = 2, CONDITION_1 = 1, CONDITION_1_ALT = 1, CONDITION_2_ALT = 2;
    static final byte CONDITION_0_ALT = 0;
    static final int PRIORITY_2 = 2, PRIORITY_3 = 3, PRIORITY_4 = 4, PRIORITY_1 = 1, PRIORITY_0 = 0, PRIORITY_1_ALT = 1, PRIORITY_2_ALT = 2, PRIORITY_3_ALT = 3, PRIORITY_0_ALT = 0;
    static final byte SETTING_2 = 2, SETTING_1 = 1, SETTING_64 = 64, SETTING_NEG_128 = -128, SETTING_3 = 3, SETTING_0 = 0, SETTING_1_ALT = 1, SETTING_2_ALT = 2;
    static final byte PROPERTY_32 = 32, PROPERTY_4 = 4, PROPERTY_8 = 8, PROPERTY_1 = 1, PROPERTY_2 = 2, PROPERTY_16 = 16, PROPERTY_7 = 7, PROPERTY_3 = 3, PROPERTY_1_ALT = 1, PROPERTY_0 = 0, PROPERTY_4_ALT = 4, PROPERTY_2_ALT = 2;
}
