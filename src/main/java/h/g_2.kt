package h

import androidx.activity.ComponentActivity

open class g_2 : ComponentActivity()
