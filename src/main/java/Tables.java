/**
 * Constant integer tables of ids for levels, help pages, hints and messages, shared by
 * implementing classes. Several lists end with -1 so readers can stop there. levelNameIds and
 * levelResourceIds both hold 20 entries, and laneHints and laneMessageIds both hold 18.
 */
public interface Tables {
    public static final int[] archiveIds = { 27090985, 24805427, 23617547, 8007687 };
    public static final int[] splashTextIds = { 244, 242, 243, 2, -1 };
    public static final int[] brickHelpPages = { 57355, 61451, -1 };
    public static final int[] pickupHelpPages = { 69643, 73739, 77835, -1 };
    public static final int[] tipsHelpPages = { 65547, -1 };
    public static final int[] difficultyNameIds = { 40, 41, 42, 43 };
    public static final int[] levelNameIds = { 46, 71, 51, 75, 79, 88, 92, 105, 107, 109, 47, 72, 52, 76, 80, 89, 93, 106, 108, 110 };
    public static final int[] levelResourceIds = { 41, 4137, 8233, 12329, 16425, 20521, 24617, 28713, 32809, 36905, 51, 4147, 8243, 12339, 16435, 20531, 24627, 28723, 32819, 36915 };
    /**
     * Rows of three ints; rows of -1, -1, 0 hold no popup.
     */
    public static final int[][] hintPopups = { { 149, 856090, 0 }, { 150, 3772421, 9 }, { 151, 839747, 0 }, { 152, 839747, 0 }, { 153, 790597, 0 }, { -1, -1, 0 }, { -1, -1, 0 }, { -1, -1, 0 }, { 157, 3772421, 5 }, { 239, 3772421, 6 }, { -1, -1, 0 }, { -1, -1, 0 }, { -1, -1, 0 }, { -1, -1, 0 }, { -1, -1, 0 }, { -1, -1, 0 }, { 165, -1, 0 }, { 205, 3772421, 11 }, { 220, 3772421, 2 }, { 221, 3772421, 3 }, { 241, 3772421, 16 }, { 223, 3772421, 7 }, { -1, -1, 0 }, { 227, 3772421, 8 }, { 228, 3772421, 12 }, { -1, -1, 0 }, { -1, -1, 0 }, { -1, -1, 0 }, { 229, 3772421, 9 }, { 230, 3772421, 10 } };
    public static final int[] laneHints = { 27, -1, 18, -1, 7, 8, 9, -1, 23, 28, 29, 17, -1, 6, 22, 25, -1, -1 };
    public static final int[] laneMessageIds = { 61, 68, 55, 56, 58, 57, 240, 60, 65, 67, 69, 66, 64, -1, -1, -1, -1, -1 };
}
