Druckmaske KUNDE
