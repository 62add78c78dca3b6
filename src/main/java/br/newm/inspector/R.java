package br.newm.inspector;

public final class R
{

    private R()
    {
    }

    public static final class string
    {

        public static final int library_android_database_sqlcipher_author = 0x7f0f005f;

        public static final int library_android_database_sqlcipher_authorWebsite = 0x7f0f0060;

        public static final int library_android_database_sqlcipher_isOpenSource = 0x7f0f0061;

        public static final int library_android_database_sqlcipher_libraryDescription = 0x7f0f0062;

        public static final int library_android_database_sqlcipher_libraryName = 0x7f0f0063;

        public static final int library_android_database_sqlcipher_libraryVersion = 0x7f0f0064;

        public static final int library_android_database_sqlcipher_libraryWebsite = 0x7f0f0065;

        public static final int library_android_database_sqlcipher_licenseLink = 0x7f0f0066;

        public static final int library_android_database_sqlcipher_repositoryLink = 0x7f0f0067;

        private string()
        {
        }
    }

}
