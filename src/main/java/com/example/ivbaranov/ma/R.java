package com.example.ivbaranov.ma;

public final class R {
	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int mli_border = 0x7f040113;

		public static final int mli_border_color = 0x7f040114;

		public static final int mli_border_size = 0x7f040115;

		public static final int mli_initials = 0x7f040116;

		public static final int mli_initials_number = 0x7f040117;

		public static final int mli_letter = 0x7f040118;

		public static final int mli_letter_color = 0x7f040119;

		public static final int mli_letter_size = 0x7f04011a;

		public static final int mli_letters_number = 0x7f04011b;

		public static final int mli_round_rect_rx = 0x7f04011c;

		public static final int mli_round_rect_ry = 0x7f04011d;

		public static final int mli_shape_color = 0x7f04011e;

		public static final int mli_shape_type = 0x7f04011f;
	}

	public static final class id {
		private id() {
		}

		public static final int circle = 0x7f090038;
		public static final int rect = 0x7f0900b1;
		public static final int round_rect = 0x7f0900b5;
		public static final int triangle = 0x7f0900fb;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int[] MaterialLetterIcon = {
				0x7f040113, 0x7f040114, 0x7f040115, 0x7f040116,
				0x7f040117, 0x7f040118, 0x7f040119, 0x7f04011a,
				0x7f04011b, 0x7f04011c, 0x7f04011d, 0x7f04011e,
				0x7f04011f
		};

		/*
		  <p>This symbol is the offset where the {@link #mli_border}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_border
		 */
		public static final int MaterialLetterIcon_mli_border = 0;

		/*
		  <p>This symbol is the offset where the {@link #mli_border_color}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_border_color
		 */
		public static final int MaterialLetterIcon_mli_border_color = 1;

		/*
		  <p>This symbol is the offset where the {@link #mli_border_size}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_border_size
		 */
		public static final int MaterialLetterIcon_mli_border_size = 2;

		/*
		  <p>This symbol is the offset where the {@link #mli_initials}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_initials
		 */
		public static final int MaterialLetterIcon_mli_initials = 3;

		/*
		  <p>This symbol is the offset where the {@link #mli_initials_number}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_initials_number
		 */
		public static final int MaterialLetterIcon_mli_initials_number = 4;

		/*
		  <p>This symbol is the offset where the {@link #mli_letter}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_letter
		 */
		public static final int MaterialLetterIcon_mli_letter = 5;

		/*
		  <p>This symbol is the offset where the {@link #mli_letter_color}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_letter_color
		 */
		public static final int MaterialLetterIcon_mli_letter_color = 6;

		/*
		  <p>This symbol is the offset where the {@link #mli_letter_size}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_letter_size
		 */
		public static final int MaterialLetterIcon_mli_letter_size = 7;

		/*
		  <p>This symbol is the offset where the {@link #mli_letters_number}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_letters_number
		 */
		public static final int MaterialLetterIcon_mli_letters_number = 8;

		/*
		  <p>This symbol is the offset where the {@link #mli_round_rect_rx}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_round_rect_rx
		 */
		public static final int MaterialLetterIcon_mli_round_rect_rx = 9;

		/*
		  <p>This symbol is the offset where the {@link #mli_round_rect_ry}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_round_rect_ry
		 */
		public static final int MaterialLetterIcon_mli_round_rect_ry = 10;

		/*
		  <p>This symbol is the offset where the {@link #mli_shape_color}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_shape_color
		 */
		public static final int MaterialLetterIcon_mli_shape_color = 11;

		/*
		  <p>This symbol is the offset where the {@link #mli_shape_type}
		  attribute's value can be found in the {@link #MaterialLetterIcon} array.

		  @attr name mli_shape_type
		 */
		public static final int MaterialLetterIcon_mli_shape_type = 12;
	}
}
