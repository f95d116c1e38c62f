A big wave is coming. Get ready!
