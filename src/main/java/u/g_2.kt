package u

class g_2
