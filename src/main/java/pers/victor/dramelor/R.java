package pers.victor.dramelor;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131755123;

        private string() {
        }
    }
}
