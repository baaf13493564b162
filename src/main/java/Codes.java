/**
 * Holds only int constants, grouped by prefix. In every name the first number after the prefix is
 * the value, and a trailing _ALT or counter such as _1 or _2 only tells apart names that share a
 * value. Fields of an interface are implicitly public, static and final, so implementing classes
 * use them unqualified. As compile-time constants they are copied into the classes that read them,
 * so changing one means recompiling those classes.
 */
interface Codes {
    /**
     * ITEM values span 115 to 151, 159 and 161 to 189, plus 22, 23 and 71. The group is split
     * across lines out of numeric order, so search by value before adding one.
     */
    static final int ITEM_117 = 117, ITEM_22 = 22, ITEM_23 = 23, ITEM_161 = 161, ITEM_162 = 162, ITEM_163 = 163, ITEM_164 = 164, ITEM_165 = 165, ITEM_166 = 166, ITEM_167 = 167, ITEM_168 = 168;
    static final int ITEM_169 = 169, ITEM_170 = 170, ITEM_171 = 171, ITEM_172 = 172, ITEM_173 = 173, ITEM_174 = 174, ITEM_175 = 175, ITEM_176 = 176, ITEM_177 = 177, ITEM_178 = 178, ITEM_179 = 179;
    static final int ITEM_180 = 180, ITEM_181 = 181, ITEM_182 = 182, ITEM_183 = 183, ITEM_184 = 184, ITEM_185 = 185, ITEM_186 = 186, ITEM_187 = 187, ITEM_188 = 188, ITEM_189 = 189, ITEM_118 = 118;
    static final int ITEM_119 = 119, ITEM_120 = 120, ITEM_121 = 121, ITEM_122 = 122, ITEM_123 = 123, ITEM_124 = 124, ITEM_125 = 125, ITEM_126 = 126, ITEM_127 = 127, ITEM_128 = 128, ITEM_129 = 129;
    static final int ITEM_130 = 130, ITEM_131 = 131, ITEM_132 = 132, ITEM_133 = 133, ITEM_134 = 134, ITEM_135 = 135, ITEM_136 = 136, ITEM_137 = 137, ITEM_139 = 139, ITEM_140 = 140, ITEM_141 = 141, ITEM_142 = 142;
    /**
     * ITEM_117_ALT repeats ITEM_117, as ITEM_161_ALT and ITEM_133_ALT below repeat 161 and 133.
     * Two such names can't both label cases of one switch, because Java rejects duplicate case
     * constants.
     */
    static final int ITEM_143 = 143, ITEM_144 = 144, ITEM_145 = 145, ITEM_138 = 138, ITEM_146 = 146, ITEM_147 = 147, ITEM_148 = 148, ITEM_149 = 149, ITEM_150 = 150, ITEM_151 = 151, ITEM_117_ALT = 117;
    /**
     * VIEW runs without gaps from 0 to 28, with VIEW_28 placed at the end of the next line.
     */
    static final int ITEM_71 = 71, ITEM_159 = 159, ITEM_116 = 116, ITEM_161_ALT = 161, ITEM_133_ALT = 133, ITEM_115 = 115, VIEW_0 = 0, VIEW_1 = 1, VIEW_2 = 2, VIEW_3 = 3, VIEW_4 = 4, VIEW_5 = 5;
    static final int VIEW_6 = 6, VIEW_7 = 7, VIEW_8 = 8, VIEW_9 = 9, VIEW_10 = 10, VIEW_11 = 11, VIEW_12 = 12, VIEW_13 = 13, VIEW_14 = 14, VIEW_15 = 15, VIEW_16 = 16, VIEW_17 = 17, VIEW_28 = 28;
    /**
     * ACTION covers 0 to 18 with no gaps, listed out of order. Each name carries its own value, so
     * the order on these lines does not affect any value.
     */
    static final int VIEW_18 = 18, VIEW_19 = 19, VIEW_20 = 20, VIEW_21 = 21, VIEW_22 = 22, VIEW_23 = 23, VIEW_24 = 24, VIEW_25 = 25, VIEW_26 = 26, VIEW_27 = 27, ACTION_7 = 7, ACTION_5 = 5;
    static final int ACTION_17 = 17, ACTION_16 = 16, ACTION_6 = 6, ACTION_3 = 3, ACTION_0 = 0, ACTION_18 = 18, ACTION_2 = 2, ACTION_15 = 15, ACTION_1 = 1, ACTION_8 = 8, ACTION_10 = 10, ACTION_12 = 12;
    /**
     * TEXT covers 0 to 42 except 22 and 23. TEXT_20 and TEXT_21 sit at the ends of lines, out of
     * sequence.
     */
    static final int ACTION_9 = 9, ACTION_4 = 4, ACTION_11 = 11, ACTION_13 = 13, ACTION_14 = 14, TEXT_0 = 0, TEXT_1 = 1, TEXT_2 = 2, TEXT_3 = 3, TEXT_4 = 4, TEXT_5 = 5, TEXT_20 = 20;
    static final int TEXT_6 = 6, TEXT_7 = 7, TEXT_8 = 8, TEXT_9 = 9, TEXT_10 = 10, TEXT_11 = 11, TEXT_12 = 12, TEXT_13 = 13, TEXT_14 = 14, TEXT_15 = 15, TEXT_16 = 16, TEXT_17 = 17;
    static final int TEXT_18 = 18, TEXT_19 = 19, TEXT_24 = 24, TEXT_25 = 25, TEXT_26 = 26, TEXT_27 = 27, TEXT_28 = 28, TEXT_29 = 29, TEXT_30 = 30, TEXT_31 = 31, TEXT_32 = 32;
    static final int TEXT_33 = 33, TEXT_34 = 34, TEXT_35 = 35, TEXT_36 = 36, TEXT_37 = 37, TEXT_38 = 38, TEXT_39 = 39, TEXT_40 = 40, TEXT_41 = 41, TEXT_42 = 42, TEXT_21 = 21;
    /**
     * The DIM suffixes _1 to _4 give four identical 192 and 168 pairs, and the next four lines
     * give four 48 and 96 pairs. Each copy is a separate name with the same value, so editing one
     * copy leaves the others unchanged.
     */
    static final int DIM_192_1 = 192, DIM_168_1 = 168;
    static final int DIM_192_2 = 192, DIM_168_2 = 168;
    static final int DIM_192_3 = 192, DIM_168_3 = 168;
    static final int DIM_192_4 = 192, DIM_168_4 = 168;
    static final int DIM_48_1 = 48, DIM_96_1 = 96;
    static final int DIM_48_2 = 48, DIM_96_2 = 96;
    static final int DIM_48_3 = 48, DIM_96_3 = 96;
    static final int DIM_48_4 = 48, DIM_96_4 = 96;
    /**
     * DIM_48_5 through DIM_48_42 are 38 more names for 48, with twelve names on each of the next
     * three lines and two on the fourth.
     */
    static final int DIM_48_5 = 48, DIM_48_6 = 48, DIM_48_7 = 48, DIM_48_8 = 48, DIM_48_9 = 48, DIM_48_10 = 48, DIM_48_11 = 48, DIM_48_12 = 48, DIM_48_13 = 48, DIM_48_14 = 48, DIM_48_15 = 48, DIM_48_16 = 48;
    static final int DIM_48_17 = 48, DIM_48_18 = 48, DIM_48_19 = 48, DIM_48_20 = 48, DIM_48_21 = 48, DIM_48_22 = 48, DIM_48_23 = 48, DIM_48_24 = 48, DIM_48_25 = 48, DIM_48_26 = 48, DIM_48_27 = 48, DIM_48_28 = 48;
    static final int DIM_48_29 = 48, DIM_48_30 = 48, DIM_48_31 = 48, DIM_48_32 = 48, DIM_48_33 = 48, DIM_48_34 = 48, DIM_48_35 = 48, DIM_48_36 = 48, DIM_48_37 = 48, DIM_48_38 = 48, DIM_48_39 = 48, DIM_48_40 = 48;
    /**
     * From here on, DIM values often alternate in pairs, such as 48 and 72, 66 and 42, or 390 and
     * 68, and each repeat gets a new counter suffix.
     */
    static final int DIM_48_41 = 48, DIM_48_42 = 48, DIM_64_1 = 64, DIM_192_5 = 192, DIM_73 = 73, DIM_97 = 97, DIM_11 = 11, DIM_840 = 840, DIM_59 = 59, DIM_176 = 176, DIM_48_43 = 48, DIM_72_1 = 72;
    static final int DIM_48_44 = 48, DIM_72_2 = 72, DIM_48_45 = 48, DIM_72_3 = 72, DIM_66_1 = 66, DIM_42_1 = 42, DIM_66_2 = 66, DIM_42_2 = 42, DIM_72_4 = 72, DIM_48_46 = 48, DIM_128_1 = 128;
    static final int DIM_128_2 = 128, DIM_128_3 = 128, DIM_128_4 = 128, DIM_72_5 = 72, DIM_48_47 = 48, DIM_118_1 = 118, DIM_98_1 = 98, DIM_22 = 22, DIM_58_1 = 58, DIM_118_2 = 118, DIM_98_2 = 98, DIM_390_1 = 390;
    static final int DIM_68_1 = 68, DIM_390_2 = 390, DIM_68_2 = 68, DIM_20 = 20, DIM_14_1 = 14, DIM_24_1 = 24, DIM_48_48 = 48, DIM_48_49 = 48, DIM_234_1 = 234, DIM_48_50 = 48, DIM_234_2 = 234;
    static final int DIM_25_1 = 25, DIM_56_1 = 56, DIM_25_2 = 25, DIM_56_2 = 56, DIM_25_3 = 25, DIM_56_3 = 56, DIM_48_51 = 48, DIM_234_3 = 234, DIM_32_1 = 32, DIM_74_1 = 74, DIM_48_52 = 48, DIM_96_5 = 96;
    static final int DIM_32_2 = 32, DIM_74_2 = 74, DIM_30_1 = 30, DIM_36_1 = 36, DIM_29_1 = 29, DIM_36_2 = 36, DIM_29_2 = 29, DIM_36_3 = 36, DIM_30_2 = 30, DIM_36_4 = 36, DIM_54_1 = 54, DIM_282_1 = 282;
    static final int DIM_54_2 = 54, DIM_282_2 = 282, DIM_324_1 = 324, DIM_186_1 = 186, DIM_324_2 = 324, DIM_186_2 = 186, DIM_68_3 = 68, DIM_114_1 = 114, DIM_68_4 = 68, DIM_114_2 = 114, DIM_56_4 = 56;
    static final int DIM_146 = 146, DIM_74_3 = 74, DIM_380_1 = 380, DIM_74_4 = 74, DIM_380_2 = 380, DIM_24_2 = 24;
    static final int DIM_120_1 = 120, DIM_24_3 = 24, DIM_120_2 = 120, DIM_24_4 = 24, DIM_18_1 = 18, DIM_24_5 = 24, DIM_18_2 = 18, DIM_64_2 = 64, DIM_38_1 = 38, DIM_64_3 = 64, DIM_38_2 = 38;
    static final int DIM_46_1 = 46, DIM_58_2 = 58, DIM_46_2 = 46, DIM_58_3 = 58, DIM_46_3 = 46, DIM_58_4 = 58, DIM_36_5 = 36, DIM_80 = 80, DIM_14_2 = 14, DIM_24_6 = 24, DIM_64_4 = 64, DIM_24_7 = 24;
    /**
     * ENTRY covers 0 to 20 and then 44 to 47, leaving 21 to 43 unnamed in this group.
     */
    static final int DIM_64_5 = 64, DIM_64_6 = 64, DIM_64_7 = 64, DIM_64_8 = 64, DIM_32_3 = 32, DIM_24_8 = 24, DIM_28 = 28, DIM_24_9 = 24, DIM_43 = 43, ENTRY_0 = 0, ENTRY_1 = 1, ENTRY_2 = 2, ENTRY_3 = 3;
    static final int ENTRY_4 = 4, ENTRY_5 = 5, ENTRY_6 = 6, ENTRY_7 = 7, ENTRY_8 = 8, ENTRY_9 = 9, ENTRY_10 = 10, ENTRY_11 = 11, ENTRY_12 = 12, ENTRY_13 = 13, ENTRY_14 = 14, ENTRY_15 = 15;
    /**
     * POS names carry their value and then a counter, so POS_0_1 through POS_0_21 are twenty-one
     * names for 0.
     */
    static final int ENTRY_16 = 16, ENTRY_17 = 17, ENTRY_18 = 18, ENTRY_19 = 19, ENTRY_20 = 20, ENTRY_44 = 44, ENTRY_45 = 45, ENTRY_46 = 46, ENTRY_47 = 47, POS_0_1 = 0;
    static final int POS_0_2 = 0, POS_16_1 = 16, POS_0_3 = 0, POS_16_2 = 16, POS_23_1 = 23, POS_10_1 = 10, POS_20_1 = 20, POS_51_1 = 51, POS_0_4 = 0, POS_17_1 = 17;
    static final int POS_50 = 50, POS_0_5 = 0, POS_4_1 = 4, POS_13 = 13, POS_20_2 = 20, POS_10_2 = 10;
    /**
     * ROW values step by 18 from 24 to 168, nine in all: 24 + 8 × 18 = 168.
     */
    static final int POS_0_6 = 0, POS_0_7 = 0, POS_4_2 = 4, POS_183 = 183, POS_6_1 = 6, POS_10_3 = 10, POS_20_3 = 20, ROW_24 = 24, ROW_42 = 42, ROW_60 = 60, ROW_78 = 78;
    static final int ROW_96 = 96, ROW_114 = 114, ROW_132 = 132, ROW_150 = 150, ROW_168 = 168, POS_0_8 = 0, POS_4_3 = 4, POS_0_9 = 0, POS_9_1 = 9, POS_0_10 = 0, POS_9_2 = 9, POS_18_1 = 18;
    /**
     * COLUMN values step by 7 from 69 to 125, nine in all: 69 + 8 × 7 = 125.
     */
    static final int POS_27 = 27, POS_30 = 30, POS_34 = 34, POS_43 = 43, COLUMN_69 = 69, COLUMN_76 = 76, COLUMN_83 = 83, COLUMN_90 = 90, COLUMN_97 = 97, COLUMN_104 = 104, COLUMN_111 = 111;
    static final int COLUMN_118 = 118, COLUMN_125 = 125, POS_0_11 = 0, POS_3_1 = 3, POS_6_2 = 6, POS_9_3 = 9, POS_29_1 = 29, POS_49 = 49, POS_6_3 = 6, POS_6_4 = 6, POS_14_1 = 14, POS_16_3 = 16;
    static final int POS_18_2 = 18, POS_51_2 = 51, POS_75 = 75, POS_79 = 79, POS_0_12 = 0, POS_8_1 = 8, POS_17_2 = 17, POS_25_1 = 25, POS_29_2 = 29, POS_33 = 33, POS_42 = 42, POS_8_2 = 8;
    static final int POS_0_13 = 0, POS_0_14 = 0, POS_0_15 = 0, POS_14_2 = 14, POS_20_4 = 20, POS_0_16 = 0, POS_0_17 = 0, POS_0_18 = 0, POS_5 = 5, POS_23_2 = 23, POS_0_19 = 0, POS_9_4 = 9;
    /**
     * KEY runs without gaps from 190 to 226, with KEY_226 appended at the very end of the
     * interface.
     */
    static final int POS_3_2 = 3, POS_6_5 = 6, POS_0_20 = 0, POS_25_2 = 25, POS_0_21 = 0, POS_2 = 2, POS_4_4 = 4, KEY_190 = 190, KEY_191 = 191, KEY_192 = 192, KEY_193 = 193, KEY_194 = 194;
    static final int KEY_195 = 195, KEY_196 = 196, KEY_197 = 197, KEY_198 = 198, KEY_199 = 199, KEY_200 = 200, KEY_201 = 201, KEY_202 = 202, KEY_203 = 203, KEY_204 = 204, KEY_205 = 205;
    static final int KEY_206 = 206, KEY_207 = 207, KEY_208 = 208, KEY_209 = 209, KEY_210 = 210, KEY_211 = 211, KEY_212 = 212, KEY_213 = 213, KEY_214 = 214, KEY_215 = 215;
    static final int KEY_216 = 216, KEY_217 = 217, KEY_218 = 218, KEY_219 = 219, KEY_220 = 220, KEY_221 = 221, KEY_222 = 222, KEY_223 = 223, KEY_224 = 224, KEY_225 = 225;
    /**
     * CHAR covers 48 to 116 and 152 to 160 without gaps. Values 152 to 159 are written out of
     * order between 70 and 71, and 160 comes last.
     */
    static final int CHAR_48 = 48, CHAR_49 = 49, CHAR_50 = 50, CHAR_51 = 51, CHAR_52 = 52, CHAR_53 = 53, CHAR_54 = 54, CHAR_55 = 55, CHAR_56 = 56, CHAR_57 = 57, CHAR_58 = 58, CHAR_59 = 59, CHAR_60 = 60;
    static final int CHAR_61 = 61, CHAR_62 = 62, CHAR_63 = 63, CHAR_64 = 64, CHAR_65 = 65, CHAR_66 = 66, CHAR_67 = 67, CHAR_68 = 68, CHAR_69 = 69, CHAR_70 = 70, CHAR_156 = 156;
    static final int CHAR_157 = 157, CHAR_158 = 158, CHAR_159 = 159, CHAR_152 = 152, CHAR_153 = 153, CHAR_154 = 154, CHAR_155 = 155, CHAR_71 = 71, CHAR_72 = 72, CHAR_73 = 73, CHAR_74 = 74;
    static final int CHAR_75 = 75, CHAR_76 = 76, CHAR_77 = 77, CHAR_78 = 78, CHAR_79 = 79, CHAR_80 = 80, CHAR_81 = 81, CHAR_82 = 82, CHAR_83 = 83, CHAR_84 = 84, CHAR_85 = 85, CHAR_86 = 86;
    static final int CHAR_87 = 87, CHAR_88 = 88, CHAR_89 = 89, CHAR_90 = 90, CHAR_91 = 91, CHAR_92 = 92, CHAR_93 = 93, CHAR_94 = 94, CHAR_95 = 95, CHAR_96 = 96, CHAR_97 = 97, CHAR_98 = 98;
    static final int CHAR_99 = 99, CHAR_100 = 100, CHAR_101 = 101, CHAR_102 = 102, CHAR_103 = 103, CHAR_104 = 104, CHAR_105 = 105, CHAR_106 = 106, CHAR_107 = 107, CHAR_108 = 108;
    static final int CHAR_109 = 109, CHAR_110 = 110, CHAR_111 = 111, CHAR_112 = 112, CHAR_113 = 113, CHAR_114 = 114, CHAR_115 = 115, CHAR_116 = 116;
    static final int CHAR_160 = 160, KEY_226 = 226;
}
