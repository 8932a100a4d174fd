package com.evririo.panicreset

import android.app.admin.DeviceAdminReceiver

// Grants the policies in res/xml/device_admin.xml once the user enables it.
class AdminReceiver : DeviceAdminReceiver()
