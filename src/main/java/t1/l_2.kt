package t1

class l_2
