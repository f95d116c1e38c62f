Well done! Press fire on a tower to upgrade or sell it.
