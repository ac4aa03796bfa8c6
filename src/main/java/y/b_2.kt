package y

class b_2
