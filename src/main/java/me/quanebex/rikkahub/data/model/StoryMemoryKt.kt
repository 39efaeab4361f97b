package me.quanebex.rikkahub.data.model
