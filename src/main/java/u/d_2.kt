package u

class d_2
