When you stop enemies early you can buy upgrade points and health between waves.
