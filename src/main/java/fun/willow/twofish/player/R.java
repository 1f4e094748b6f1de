package fun.willow.twofish.player;

public final class R {
    private R() {}

    public static final class xml {
        public static int file_paths = 2131427328;

        private xml() {}
    }

    public static final class style {
        public static int Theme_TwoFishPlayer = 2131296265;

        private style() {}
    }
}
