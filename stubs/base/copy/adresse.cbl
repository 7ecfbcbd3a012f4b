      * Adressfelder
       01  ADRESSE.
           05 AD-STRASSE        PIC X(30).
           05 AD-ORT            PIC X(30).
