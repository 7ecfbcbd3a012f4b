           SELECT KUNDE ASSIGN TO "KUNDE-DAT"
                  ORGANIZATION IS INDEXED
                  ACCESS MODE IS DYNAMIC
                  RECORD KEY IS KU-KEY
                  ALTERNATE RECORD KEY IS KU-NAME
                  FILE STATUS IS KUNDE-STATUS.
