      * Kundendatei
       FD  KUNDE                                                        KUNDE001
           RECORD CONTAINS 40 CHARACTERS                                KUNDE002
           LABEL RECORD IS STANDARD.                                    KUNDE003
       01  KUNDE-SATZ.
           05 KU-KEY.
      * Kundennummer
              10 KU-NR          PIC 9(6).
           05 KU-NAME           PIC X(30).
           05 KU-ORT            PIC X(4).
